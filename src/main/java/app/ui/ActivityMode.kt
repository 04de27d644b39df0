package app.ui

/** What an activity draft's save does: schedule a new activity, mark the open one done, or mark it done and plan the next. */
enum class ActivityMode { SCHEDULE, MARK_DONE, DONE_AND_NEXT }
