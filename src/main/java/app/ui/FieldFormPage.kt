package app.ui

import android.view.View
import app.address.Extraction
import app.velmelor.QueueEntry

/**
 * A queued chat's "Full form": the capture form of a new lead with the chat above it and the
 * entry's name, title, phone and email filled in, saved like any other capture.
 */
internal class FieldFormPage(private val entry: QueueEntry) : Page() {
    private val page = DraftsPage("lead", entry.transcript, entry.chatTitle)

    override fun getTitle(): String = page.getTitle()

    override fun build(host: Navigator): View {
        val view = page.build(host)
        // A form still loading keeps the values and fills them in once it is shown.
        page.currentForm?.handleEvent(
            Extraction(
                text = entry.customerText,
                title = entry.title,
                name = entry.name,
                emails = listOf(entry.email).filter { it.isNotBlank() },
                phones = listOf(entry.phone).filter { it.isNotBlank() },
            )
        )
        return view
    }

    override fun onHide() = page.onHide()
}
