package app.ui

/** A record's fields: their [definitions] by name and their values. */
class RecordFields(val definitions: Map<String, FieldDefinition>, private val values: Map<String, Any?>) {
    fun value(name: String): Any? = values[name]
}
