package app.odoo.sync

/** A record [field] with its [value] as text. */
data class FieldValue(val field: String?, val value: String?)
