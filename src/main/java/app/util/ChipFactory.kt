package app.util

import android.content.Context
import app.ui3.AccentColor
import app.ui3.IconName
import app.ui3.SettingsRow

/**
 * Factory for creating SettingsRows that behave like chips (cycle through options on click).
 */
object ChipFactory {
    /**
     * Builds a SettingsRow that cycles through options on click.
     * An out-of-range [current] shows the first option, or an empty status when there are none.
     */
    fun buildChip(
        ctx: Context,
        label: String,
        options: List<String>,
        current: Int,
        emoji: String? = null,
        emojiColor: Int,
        tile: AccentColor = AccentColor.Blue,
        onSet: (Int) -> Unit,
    ): SettingsRow {
        val status = if (current >= 0 && current < options.size) {
            options[current]
        } else {
            options.firstOrNull() ?: ""
        }
        return SettingsRow(
            context = ctx,
            title = label,
            subtitle = emoji,
            value = status,
            icon = emojiColor,
            tint = tile,
            accessory = IconName.CHEVRON,
        ) {
            // A click moves to the next index and wraps to 0 after the last, e.g. current 2 with 3
            // options gives 0; nothing happens with no options.
            if (options.isNotEmpty()) onSet(((if (current in options.indices) current else 0) + 1) % options.size)
        }
    }

    /** [buildChip] without a subtitle: [icon] is the row's drawable, [accent] its tile. */
    /** [buildChipWithDefaults] under [buildChip]'s name: an icon and a tile colour, no emoji. */
    fun buildChip(ctx: Context, label: String, options: List<String>, current: Int, icon: Int, tile: AccentColor,
                  onSet: (Int) -> Any?): SettingsRow = buildChipWithDefaults(ctx, label, options, current, icon, tile, onSet)

    fun buildChipWithDefaults(context: Context, title: String, labels: List<String>, selectedIndex: Int,
                              icon: Int, accent: AccentColor = AccentColor.Blue, callback: (Int) -> Any?): SettingsRow =
        buildChip(context, title, labels, selectedIndex, null, icon, accent) { callback(it) }
}
