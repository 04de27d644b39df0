package app.activity2

/** The sections of the My Day list, in the order they are shown. */
enum class TaskBucket(val label: String) { OVERDUE("Overdue"), TODAY("Due today"), MISSED_CALL("Missed calls"), NO_ACTIVITY("No next step"), STALE("Gone quiet") }
