package app.ui

/** Today's counts for the home "My day" tile: overdue activities and those due today. */
data class TodaySummary(val overdue: Int, val dueToday: Int)
