package app.ui

/** The activity lists of the plan screen, in the order of its segmented control. */
enum class ActivityFilter(val label: String) { TODAY("Today"), PLANNED("Planned"), OVERDUE("Overdue"), DONE("Done") }
