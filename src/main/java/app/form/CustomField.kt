package app.form

/**
 * options come from two-element arrays; a bare string fills both halves.
 */
data class CustomField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val relation: String?,
    val options: List<Pair<String, String>>,
) {
    /** The field's name in Odoo (its key), as the setup guide reads it. */
    val name: String get() = key
}
