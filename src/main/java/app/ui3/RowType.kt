package app.ui3

/** Kind of a day-list row. */
enum class RowType(val icon: IconKind) { Todo(IconKind.Check) }
