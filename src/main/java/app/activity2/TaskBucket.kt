package app.activity2

/** The sections of the My Day list, in the order they are shown. */
enum class TaskBucket { OVERDUE, TODAY, MISSED_CALL, NO_ACTIVITY, STALE }
