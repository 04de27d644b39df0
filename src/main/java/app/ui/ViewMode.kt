package app.ui

/** The two views of the Plan screen's Google tab, in the order of its switch. */
enum class ViewMode { CALENDAR, TASKS }
