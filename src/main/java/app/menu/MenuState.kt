package app.menu

/** The launcher's state for one set of menus read: the entries it shows, in the user's order. */
class MenuState(val apps: List<AppEntry>) {
    companion object {
        /** The id whose (entry, id) pairs sort first (KeyComparator 1); 0 while none is current. */
        @JvmField var currentId = 0
    }
}
