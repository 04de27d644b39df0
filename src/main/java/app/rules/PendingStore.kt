package app.rules

import app.ui.PayloadHolder
import outbox.HistoryStore
import java.io.File

/** The last logged lead, offered again for the same connection ("c") when it was saved within the last day. */
class PendingStore(file: File) {
    private val store = PayloadHolder(file, HistoryStore.PLAIN_MODE)

    fun load(currentThread: String): LastLead? {
        val o = store.readJsonObject()
        val id = o.optInt("i")
        // A missing id reads as 0 and is rejected. A record from another connection is ignored.
        if (id <= 0 || o.optString("c") != currentThread) return null
        // A missing timestamp reads as 0, so the age check rejects it.
        val at = o.optLong("at")
        // Older than a day, or more than a minute in the future.
        if (System.currentTimeMillis() - at > 24 * 3600_000L || at > System.currentTimeMillis() + 60_000) return null
        val model = o.optString("m")
        if (model.isEmpty()) return null
        return LastLead(
            id = id, at = at, model = model,
            title = o.optString("t"),
            phone = o.optString("p"),
            conn = currentThread,
        )
    }
}
