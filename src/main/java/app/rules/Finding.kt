package app.rules

/** One check finding, with an optional fix. */
data class Finding(
    val key: String,
    val rule: String,
    val severity: Severity,
    val fieldName: String,
    val title: String,
    val detail: String,
    val fix: Fix? = null,
    val canAutoApply: Boolean = false
)
