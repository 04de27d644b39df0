package app.home

/** The home page under the name the start-page mapping uses. */
typealias HomePage = app.ui.HomeScreen
