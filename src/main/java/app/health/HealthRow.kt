package app.health

/** One row in the health list. */
data class HealthRow(
    val id: CheckCategory,
    val level: CheckLevel,
    val summary: String,
    val detail: String = "",
    /** The repair for this row, or null when there is none to offer. */
    val fix: HealthFix? = null,
)
