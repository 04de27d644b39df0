package app.activity3

/**
 * As a data class, equality and copy cover all six fields.
 */
data class PlanRecord(
    val id: Int,
    val sortOrder: Int,
    val position: Int,
    val name: String?,
    val model: String,
    val label: String?,
)
