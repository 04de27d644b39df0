package app.domain2

/** A generated form ready to show: its parsed view ([form]), the new record with Odoo's defaults ([record]) and Odoo's warning, if any. */
class FormSpec(val form: FormDefinition, val record: RecordSync, val warning: String?)
