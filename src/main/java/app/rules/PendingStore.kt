package app.rules

import app.ui.PayloadHolder
import java.io.File

/** The last logged lead, offered again for the same clip thread when it was saved within the last day. */
class PendingStore(file: File) {
    private val store = PayloadHolder(file, app.outbox.EncryptedStore.PLAIN_MODE)

    fun load(currentThread: String): LastLead? {
        val o = store.readJsonObject()
        val id = o.optInt("i")
        // A missing id reads as 0 and is rejected. A record from another clip thread is ignored.
        if (id <= 0 || o.optString("c") != currentThread) return null
        // A missing timestamp reads as 0, so the age check rejects it.
        val at = o.optLong("at")
        // Older than a day, or more than a minute in the future.
        if (System.currentTimeMillis() - at > 24 * 3600_000L || at > System.currentTimeMillis() + 60_000) return null
        val model = o.optString("m")
        if (model.isEmpty()) return null
        return LastLead(
            leadId = id, at = at, model = model,
            name = o.optString("t"),
            preview = o.optString("p"),
            clipThread = currentThread,
        )
    }
}
