package app.home

/** The host a screen is built against: app.ui's Navigator. */
typealias PageHost = app.ui.Navigator
