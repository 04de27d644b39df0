package app.rules

/** The paste-derived inputs a capture rule works from. */
data class RuleCapture(
    val typeId: String,
    val source: String,
    val text: String,
    val subject: String,
    val emails: List<String>,
    val userSet: Set<String>,
)
