package app.dispatch

/**
 * Field values read back from Odoo for a record being edited: the values by field, the record's
 * write date ([updateTime], empty when not read) and the html of its html fields.
 */
class OdooHelper(
    val data: Map<String, Any?>,
    val updateTime: String,
    val payload: Map<String, String>
)
