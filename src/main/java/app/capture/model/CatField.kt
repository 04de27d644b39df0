package app.capture.model

import app.address.Extraction

/**
 * One field a duplicate search matches a capture on: the Odoo [field], how strongly a hit on it
 * counts ([match]), and the capture's value for it.
 */
class CatField(val field: String, val match: Int, val value: (Extraction) -> Any?)
