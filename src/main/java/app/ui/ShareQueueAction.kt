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

/** The entry's contact label (name, chat title, phone or email). */
private val QueueEntry.subtitle: String get() = displayName()

/** The customer's own words of the entry. */
private val QueueEntry.text: String get() = customerText

/** The chat transcript of the entry, shared after an empty line. */
private val QueueEntry.detail: String get() = transcript

/** The queue the page lists (the app's chat queue). */
internal val LeadQueuePage.queue: app.velmelor.ChatQueue get() = outbox.AppContainer.queuePlans

/** Redraws the page's cards. */
internal fun LeadQueuePage.refresh() = rebuildList()

/** Drops the entry [id] from the queue. */
internal fun app.velmelor.ChatQueue.dismiss(id: String) = remove(id)

/** Opens the system share sheet for [text], with [subject] as its subject and chooser title. */
internal fun Navigator.shareText(text: String, subject: String) {
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
        .putExtra(android.content.Intent.EXTRA_SUBJECT, subject).putExtra(android.content.Intent.EXTRA_TEXT, text)
    context.startActivity(android.content.Intent.createChooser(send, subject)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
}
