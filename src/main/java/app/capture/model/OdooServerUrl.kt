package app.capture.model

import app.util.LinkTarget

/**
 * A link target holding only the Odoo server base URL.
 */
class OdooServerUrl(val baseUrl: String) : LinkTarget()
