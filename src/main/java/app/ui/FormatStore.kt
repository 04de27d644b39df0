package app.ui

/** The values the formatting fixes change. */
class FormatStore {
    val values = LinkedHashMap<String, Any?>()

    fun apply(changes: Map<String, Any?>) {
        values.putAll(changes)
    }
}
