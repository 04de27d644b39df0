package app.ui

import app.prefs.AppGlobals
import app.velmelor.QueueEntry

/** Queue card actions: shares the entry's text, or hands the entry id to the
 *  screen's queue and refreshes. */
internal class ShareQueueAction(
	private val screen: LeadQueuePage,
	private val entry: QueueEntry,
	private val action: Int,
) : () -> Unit {

	override fun invoke() {
		when (action) {
            0 -> {
                // Records the entry id before sharing.
                AppGlobals.pendingEntryId = entry.id
                // Blank fields are dropped, and the detail follows after an empty line. The result
                // is trimmed, so an entry with only blank fields shares an empty string.
                val lines = listOf(entry.title, entry.subtitle, entry.text).filter { !it.isBlank() }
                val text = lines.joinToString("\n") +
                    (if (!entry.detail.isBlank()) "\n\n" + entry.detail else "")
                screen.host.shareText(text.trim(), "Queue")
            }
            else -> {
                screen.queue.dismiss(entry.id)
                screen.refresh()
            }
        }
	}
}
