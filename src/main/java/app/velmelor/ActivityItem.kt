package app.velmelor

/**
 * Immutable; a new count needs a new instance, as in applyCounts.
 */
class ActivityItem(val kind: String, val bucket: DeadlineBucket, val model: String, val recordId: Int, val title: String, val subtitle: String, val dueDate: String, val count: Int)
