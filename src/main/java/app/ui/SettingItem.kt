package app.ui

/**
 * One settings item: [category] is its group's id, [keywords] a space-separated search string,
 * [deeplink] the places inside its page that a search can open.
 */
class SettingItem(
    val id: String,
    val category: String,
    val title: String,
    val subtitle: String,
    val keywords: String,
    val deeplink: List<String>?,
    val highlight: String?,
) {
    /** Items listed in a primary section (setup, daily) are the main rows of their group. */
    val primary: Boolean get() = SettingsCatalog2.sections.any { it.primary && id in it.ids }

    /** The item's page offers more than its row shows. */
    val hasMore: Boolean get() = deeplink != null
}
