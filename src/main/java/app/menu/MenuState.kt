package app.menu

/** The launcher's state for one set of menus read: the entries it shows, in the user's order. */
class MenuState(val apps: List<AppEntry>)
