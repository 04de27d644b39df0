package app.util

/** The app's service suppliers (kind 24: the zone the calendar writer dates events in). */
typealias IdSource = app.settings2.ServiceFactory
