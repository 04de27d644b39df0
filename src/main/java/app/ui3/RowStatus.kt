package app.ui3

/** The day list's name for [DueStatus]. */
typealias RowStatus = DueStatus
