package app.ui

/** The page host a screen's checks run through (its client and context): the [Navigator]. */
typealias ScreenHost = Navigator
