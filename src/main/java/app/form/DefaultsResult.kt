package app.form

/** What [computeDefaults] gives: the reasons defaults were refused ([errors]) and the Odoo write values by field key ([values]). */
data class DefaultsResult(
    val errors: List<String>,
    val values: Map<String, Any>,
)
