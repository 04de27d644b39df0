package panels

import android.text.TextUtils
import app.capture.model.OdooClient

/**
 * A note on one Odoo record ([model], [recordId]) written with [client]; [done] gets what to tell
 * the user.
 */
class NotePanel(
    private val client: OdooClient,
    private val model: String,
    private val recordId: Int,
    private val done: (String) -> Unit,
) {
    /** Posts [body] under the heading [subject] as an internal note on the record, off the main thread. */
    fun save(subject: String, body: String) {
        val html = (if (subject.isBlank()) "" else "<p><b>" + TextUtils.htmlEncode(subject.trim()) + "</b></p>") +
            "<p>" + TextUtils.htmlEncode(body.trim()).replace("\n", "<br>") + "</p>"
        Thread {
            done(runCatching { client.postNote(recordId, model, html, emptyList()); "Note saved." }
                .getOrElse { it.message ?: "The note could not be saved." })
        }.start()
    }
}
