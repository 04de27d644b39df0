package app.menu

/**
 * The Odoo menus read for the launcher at [at] from [source]: the app [roots], each sub-menu by id
 * with its app and action ([subs]: menu id, app id, action id), and the installed modules and
 * window actions (null when they could not be read).
 */
data class ConnectionInfo(
    val at: Long,
    val source: String,
    val roots: List<MenuLabel>,
    val subs: Map<String, IntPair>,
    val installedModules: Set<String>?,
    val installedActions: Set<String>?,
) {
    /** When the menus were read (the apps page's name). */
    val readAt: Long get() = at

    /** Where the menus were read from ([source]), as the menu check shows it. */
    val label: String get() = source
}
