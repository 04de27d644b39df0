package app.ui

/** The page host under the name some screens use: the [Navigator] (as app.home.PageHost). */
typealias PageHost = Navigator
