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
) {
    /** The names ActivityService reads a plan's follow-up activity by (id, stored deadline). */
    val recordId: Int get() = id
    val recordName: String get() = name.orEmpty()
}
