package app.velmelor

/**
 * Immutable; a new count needs a new instance, as in applyCounts.
 */
class ActivityItem @JvmOverloads constructor(val kind: String, val bucket: DeadlineBucket, val model: String, val recordId: Int, val title: String, val subtitle: String, val dueDate: String, val count: Int, val note: String = "") {
    /** The card's extra lines: the due date, and how many of the fetched activities sit on the record when more than one. */
    val extras: List<String> get() = listOfNotNull(dueDate.takeIf { it.isNotEmpty() }?.let { "Due $it" }, if (count > 1) "$count activities" else null)
}
