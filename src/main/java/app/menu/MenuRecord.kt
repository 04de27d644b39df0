package app.menu

/**
 * A page inside an Odoo app offered by the launcher: its [key], the [appKey] it belongs to, its
 * [title] and [category], where it opens ([target]), search [keywords], whether it is shown
 * without searching ([starter]) and its [icon].
 */
class MenuRecord(
    val key: String,
    val appKey: String,
    val title: String,
    val category: String,
    val target: SocialLink,
    val keywords: List<String>,
    val starter: Boolean,
    val icon: String,
) {
    /** Where the page opens ([target]), as the navigator reads it. */
    val action: SocialLink get() = target

    companion object {
        /** The catalogue apps and the pages offered inside them, as the menu check reads them. */
        val items: List<AppEntry2> get() = AppMenus.apps
        val sectionDefs: List<MenuRecord> get() = AppMenus.shortcuts
    }
}
