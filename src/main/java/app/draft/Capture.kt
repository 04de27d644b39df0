package app.draft

/** A captured field value that overrides the field's own one. */
class FieldCapture(val value: String)

/** A record's field overrides and its preset. */
data class FieldRegistry(val overrides: Map<String, FieldCapture> = emptyMap(), val preset: String? = null) {
    companion object {
        /** Which field names take an override: Odoo field names. */
        val fieldPattern = FieldPattern(Regex("[a-z_][a-z0-9_]*"))
    }
}

class FieldPattern(private val regex: Regex) {
    fun f(field: String): Boolean = regex.matches(field)
}

/** The captures' field registries by record id. */
class Capture {
    val registries = HashMap<Int, FieldRegistry>()

    fun update(recordId: Int, change: (Any?) -> Any?) {
        registries[recordId] = change(registries[recordId] ?: FieldRegistry()) as FieldRegistry
    }
}

/** The templates offered for a pick. */
class TemplateList(val items: List<Item>) {
    class Item(val id: String)
}
