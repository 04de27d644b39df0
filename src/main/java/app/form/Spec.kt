package app.form

/**
 * A field a default can be set for: its [key], how the value is written ([type]), the model a
 * relation points at ([relation]), the choices of a selection ([options], key to label), whether
 * it is [required], and its [label].
 */
data class Spec(
    val key: String,
    val type: FieldKind,
    val relation: String?,
    val options: List<Pair<String, String>>,
    val required: Boolean,
    val label: String,
)
