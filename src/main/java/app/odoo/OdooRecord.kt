package app.odoo

/** An Odoo record by id and display name, under the name C1's call screens use. */
typealias OdooRecord = app.capture.model.IdNameRecord
