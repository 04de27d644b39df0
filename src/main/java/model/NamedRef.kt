package model

/** An Odoo record's id and name (a many2one value, the signed-in user). */
typealias NamedRef = app.capture.model.IdNameRecord
