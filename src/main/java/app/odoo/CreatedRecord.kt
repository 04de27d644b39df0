package app.odoo

/** A record a form's create sheet made in Odoo: its id and name. */
typealias CreatedRecord = app.capture.model.IdNameRecord
