package app.ui3

/** Due state of a day-list row: it picks the row's footer colour (StatusSwitchMap numbers its values). */
enum class DueStatus { Overdue, Today, Planned }
