package app.ui

import app.ui3.RowAccessory
import app.ui3.SettingsRow

/**
 * Builds the settings page's item rows. A row opens the item's own page
 * ([SettingsPageFactory.pageFor]), else the item's group; [onChanged] and [onGuides] redraw the list and the guide card.
 */
class SettingsRows(val host: Navigator, val onChanged: () -> Unit, val onGuides: () -> Unit) {

    /** The row of [item]; [subtitle] replaces the item's own summary (search results). */
    fun buildRow(item: SettingItem, subtitle: String?): SettingsRow? {
        return SettingsRow(
            host.context, item.title, subtitle ?: item.subtitle,
            accessory = RowAccessory.DISCLOSURE,
            onClick = { open(item) },
        )
    }

    private fun open(item: SettingItem) {
        host.navigateTo(SettingsPageFactory.pageFor(item.id, host) ?: SettingsGroupPage(item.category, !item.primary))
    }
}
