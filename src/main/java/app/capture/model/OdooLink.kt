package app.capture.model

/**
 * The Odoo server [baseUrl] plus an optional target [model] and its [recordId].
 */
data class OdooLink(val baseUrl: String, val model: String?, val recordId: Int?)
