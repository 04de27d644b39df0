/*
 * Handles a tap on a history entry, chosen by kind. Kind 0 opens the entry's link, kind 1 copies
 * the link to the clipboard, and any other kind hides the entry from the recents list and rebuilds
 * the home screen.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import outbox.HistoryEntry
import app.ui3.RecentsPrefs

class ClickAction(val screen: HomeScreen, val entry: HistoryEntry, val kind: Int) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                // Entries without a url do nothing.
                entry.url?.let { screen.controller.openUrl(it) }
            }
            1 -> {
                val clipboard = screen.context.getSystemService("clipboard") as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("Odoo link", entry.url))
                screen.host.setTitle("Link copied")
            }
            else -> {
                val prefs = RecentsPrefs.get(screen.context)
                // The key combines time and type, as HomeScreen filters them, for example 1234|note.
                val key = entry.time.toString() + "|" + entry.type
                // Adds the key to the hidden keys and saves only the last 200 as a comma-separated
                // string, so the oldest hidden keys are dropped once the limit is passed.
                prefs.prefs.putString(
                    "hidden_recents",
                    (prefs.hiddenIds() + key).toList().takeLast(200).joinToString(",")
                )
                screen.host.setTitle("Removed from this list")
                screen.rebuild()
            }
        }
    }
}
