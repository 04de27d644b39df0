package app.editor

/**
 * A record editor's state: the list [columns] it shows, and the [values] typed so far, by model
 * and field.
 */
data class EditorState(
    val columns: Columns = Columns(),
    val values: Map<String, Map<String, String>> = emptyMap(),
) {
    /** The values typed for [model]; none yet gives an empty map. */
    fun valuesFor(model: String): Map<String, String> = values[model] ?: emptyMap()

    /** The field keys shown as columns, in order ([visibleKeys]), out of those [available]. */
    data class Columns(val visibleKeys: List<String> = emptyList(), val available: List<String> = emptyList())
}
