package app.form

/**
 * A plain class, so equality is by identity. The type may be null.
 */
class FieldSpec(
    val key: String,
    val type: FieldType?,
    val relation: String?,
    val options: List<Pair<String, String>>,
    val required: Boolean,
    val label: String,
) {
    /** The field's name in Odoo (its key), as the setup guide reads it. */
    val name: String get() = key
}
