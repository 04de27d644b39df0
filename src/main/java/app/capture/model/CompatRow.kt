package app.capture.model

/**
 * One row of the compatibility summary.
 *
 * [typeId]: type ID this row belongs to.
 * [label]: human-readable name of the type.
 * [model]: the Odoo model shown alongside the label; may be null.
 * [available]: true if the type is available.
 * [reason]: plain-language explanation; may be null.
 * [missing]: names of missing fields.
 * [mismatched]: names of fields whose type does not match.
 */
data class CompatRow(
    val typeId: String,
    val label: String,
    val model: String?,
    val available: Boolean,
    val reason: String?,
    val missing: List<String>,
    val mismatched: List<String>,
)
