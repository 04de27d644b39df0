package app.ui

/** The Odoo client under the name the duplicate search (SearchDebouncer) gives its remote. */
typealias OdooRemote = app.capture.model.OdooClient
