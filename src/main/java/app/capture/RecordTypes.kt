package app.capture

/** The record types are the Odoo models. */
typealias RecordTypes = app.capture.model.OdooModels
