package app.util

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import androidx.core.content.edit
import app.settings2.CaptureHub
import app.settings2.OptionItem
import app.ui3.AccentColor
import app.ui3.SettingsRow
import app.ui3.StateFlag
import com.synoria.capture.R

object QuickCreateMenus {

    /**
     * Returns the display label of the default creatable record type, or
     * "Lead" when it can't be read.
     */
    fun getDefaultModelName(): String = runCatching {
        // Any exception while reading the session falls back to "Lead".
        val session = CaptureHub.getSession()
        // Prefers the record type whose key matches. Otherwise the new-record item's label loses
        // its "New " prefix and is capitalized, so "New quote" becomes "Quote".
        val key = session.getNewRecordTitle()
        (session.getRecordTypes().firstOrNull { it.key == key }?.label
            ?: session.findNewRecordItem()?.label
                ?.let { it.removePrefix("New ").trim().replaceFirstChar { c -> c.uppercase() } })
    }.getOrNull() ?: "Lead"

    /**
     * Popup of the creatable record types; selecting one passes it to [onPick].
     */
    fun showModelMenu(anchor: View, onPick: (OptionItem) -> Unit) {
        // Without a session no menu is shown.
        val session = runCatching { CaptureHub.getSession() }.getOrNull() ?: return
        val types = session.getRecordTypes()
        PopupMenu(anchor.context, anchor, Gravity.END).apply {
            val actions = types.map { it.label }
            // Item ids are list indexes, so the click listener maps them back with getOrNull and
            // ignores unknown ids.
            actions.forEachIndexed { index, label -> menu.add(0, index, index, label) }
            setOnMenuItemClickListener { item -> types.getOrNull(item.itemId)?.let(onPick); true }
        }.show()
    }

    /**
     * "What do you create most?" card: picks which record type the create
     * entry points start with.
     */
    fun createQuickCreateCard(ctx: Context, onChanged: () -> Unit): SettingsRow {
        // Declared lateinit so that onClick can use the row both as the menu anchor and to update
        // its value.
        lateinit var row: SettingsRow
        row = SettingsRow(
            ctx, "What do you create most?", "The pop-up and the side rail menu start with this",
            value = getDefaultModelName(), icon = R.drawable.ic_plus, tint = AccentColor.Purple,
            accessory = StateFlag.INACTIVE,
            onClick = { showModelMenu(row) { type: OptionItem ->
                SetupProgress.prefsRepo?.edit { putString("quick_report_type", type.key) }
                // The choice is saved under "quick_report_type" and persisted before the row label
                // changes and onChanged runs.
                SetupProgress.persist(); row.setValue(type.label)
                onChanged()
            } })
        return row
    }
}
