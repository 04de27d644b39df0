package app.ui3

/** Due state of a day-list row: it picks the row's footer colour. */
enum class RowStatus { Overdue, Today, Planned }
