package app.menu

/** Opens the launcher app with [id]. */
class AppAction(val id: String)
