package app.ui3

/** Kind of a day-list row. */
enum class RowType { Todo }
