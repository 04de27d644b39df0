package app.ui

/** A field's definition as Odoo gives it; [type] is its Odoo type ("boolean", "char" ...). */
class FieldDefinition(val type: String)
