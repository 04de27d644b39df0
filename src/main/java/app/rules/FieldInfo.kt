/*
 * Immutable record describing one field: name, label, type, relation, selection, flags.
 */
package app.rules

data class FieldInfo(
    val name: String,
    val label: String,
    val type: String,
    val relation: String?,
    val selection: List<Any?>,
    val readonly: Boolean,
    val store: Boolean,
)
