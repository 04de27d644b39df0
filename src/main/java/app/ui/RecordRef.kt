package app.ui

import app.capture.model.IdNameRecord

/**
 * Holds a model name, a nullable ref and a sub string.
 */
class RecordRef(val model: String, val ref: IdNameRecord?, val sub: String)
