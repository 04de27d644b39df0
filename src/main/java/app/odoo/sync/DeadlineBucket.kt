package app.odoo.sync

/** When an activity is due, relative to today. */
enum class DeadlineBucket(val label: String) { OVERDUE("Overdue"), TODAY("Today"), UPCOMING("Upcoming"), NO_DEADLINE("No deadline") }
