package app.ui

/** A settings row's route: the key of the page factory it opens (SettingsIndex.factories). */
class PageRoute(val routeKey: String)
