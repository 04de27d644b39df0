package app.rules

/** One check finding, with an optional fix. */
data class Finding(
    val id: String,
    val check: String,
    val severity: Author,
    val field: String,
    val title: String,
    val detail: String,
    val fix: Fix? = null,
    val safe: Boolean = false
)
