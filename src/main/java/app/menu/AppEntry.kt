package app.menu

/**
 * One entry of the apps launcher: an Odoo app found in the menus ([kind] "detected"), a standard
 * app ("app"), a custom destination ("custom") or a page inside an app ("dest", with [subtitle]).
 * [groupName] is its AppMenus category; [isAutomatic] marks entries found rather than added by
 * the user.
 */
data class AppEntry(
    val id: String,
    val key: String,
    val label: String,
    val icon: String,
    val subtitle: String,
    val kind: String,
    val groupName: String?,
    val keywords: List<String>,
    val pinned: Boolean,
    val isAutomatic: Boolean,
)
