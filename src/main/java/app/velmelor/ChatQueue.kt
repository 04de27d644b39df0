/*
 * Keeps a persistent queue of chats as a JSON array in queue.json, plus one optional screenshot
 * per entry in queue_shots. Every public change re-reads the whole list with load(), edits it in
 * memory and writes it all back with save(list) while holding lock, so there is no in-memory cache
 * that could go stale. load() also drops entries whose updatedAt is older than
 * NamedValues.MAX_AGE_MS and deletes their screenshots, so even a read can rewrite the file. An
 * entry and its screenshot share the entry id, and every path that drops an entry here also
 * deletes its screenshot file.
 */
package app.velmelor

import app.calls.StatusMessage
import app.company.CompanyContext
import app.reminder.ActivityComparator
import app.ui.FollowUpController
import app.ui.PayloadHolder
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import outbox.HistoryStore
import java.io.File

class ChatQueue(dir: File) {

    private val store = PayloadHolder(File(dir, "queue.json"), HistoryStore.PLAIN_MODE)
    /**
     * The directory is created at construction, so shotFile paths always have a parent to write
     * into.
     */
    private val shotsDir = File(dir, "queue_shots").apply { mkdirs() }
    private val tagFile = File(dir, "queue_tag")
    /**
     * Each method in this class that changes the queue synchronizes on this object, and so do most
     * of its reads; load() and save(list) do not, and rely on their callers holding it.
     */
    val lock = Any()

    // edits an entry; one that needed input goes back to pending.
    fun update(
        id: String,
        name: String? = null,
        phone: String? = null,
        email: String? = null,
        title: String? = null,
        action: QueueAction? = null,
        include: Boolean? = null,
        companyId: Int? = null,
    ) {
        synchronized(lock) {
            val all = load()
            val idx = all.indexOfFirst { it.id == id }
            if (idx < 0) return
            val old = all[idx]
            // This is read from the old entry before the copy, because the copy overwrites status.
            val needed = old.status == QueueStatus.NEEDS
            // A null argument keeps the stored value and a given string is trimmed, so passing
            // name = " Ann " stores "Ann" and passing "" clears the field.
            all[idx] = old.copy(
                name = name?.trim() ?: old.name,
                phone = phone?.trim() ?: old.phone,
                email = email?.trim() ?: old.email,
                title = title?.trim() ?: old.title,
                action = action ?: old.action,
                include = include ?: old.include,
                companyId = companyId ?: old.companyId,
                status = if (needed) QueueStatus.PENDING else old.status,
                statusNote = if (needed) "" else old.statusNote,
                updatedAt = System.currentTimeMillis(),
            )
            save(all)
        }
    }

    fun setIncludeAll(include: Boolean) {
        synchronized(lock) {
            val all = load()
            for (i in all.indices) {
                // Finished entries keep their include flag.
                if (!all[i].isFinished()) {
                    all[i] = all[i].copy(include = include)
                }
            }
            save(all)
        }
    }

    // an open entry for the same chat is replaced; the queue is then trimmed to its limit.
    fun enqueue(fu: FollowUpController): StatusMessage = synchronized(lock) {
        val all = load()
        val now = System.currentTimeMillis()
        val key = QueueEntryFactory.dedupKey(fu)
        // Only an unfinished entry with the same dedup key counts, so a finished entry for the
        // same chat is kept alongside the new one.
        val open = all.firstOrNull { it.key == key && !it.isFinished() }
        // A preview can't overwrite an open entry that already has full text; this path returns
        // without saving, and it is the only one that passes true to StatusMessage.
        if (open != null && !open.preview && fu.switchSeeded) {
            return@synchronized StatusMessage(true,
                "This chat is already in the queue with its full text.")
        }
        // The controller fields are cast straight to String, so a value of another type throws
        // here before anything is saved; only the nullable ones fall back to "".
        val entry = QueueEntry(
            id = "q" + DraftUtils.randomHex(10),
            key = key,
            planId = "ql" + DraftUtils.randomHex(12),
            name = fu.lastSummary.orEmpty().trim(),
            phone = (fu.context as String).trim(),
            email = (fu.scope as String?).orEmpty().trim(),
            title = (fu.service as String).trim(),
            customerText = (fu.chatSource as String).trim(),
            transcript = (fu.followUpView as String).trim(),
            chatTitle = (fu.form as String).trim(),
            source = (fu.pendingDraft as String?).orEmpty(),
            isGroup = fu.suppressSwitch,
            preview = fu.switchSeeded,
            scenario = fu.savedValues as String,
            action = QueueAction.CREATE_LEAD,
            include = true,
            status = QueueStatus.PENDING,
            statusNote = "",
            createdAt = now,
            updatedAt = now,
            runKind = "",
            noteModel = "",
            noteId = 0,
            resultModel = "",
            resultId = 0,
            hasShot = false,
            shotNote = "",
            companyId = CompanyContext.getCompanyId(),
        )
        // The replacement gets a new id, so the old screenshot is deleted rather than carried
        // over.
        if (open != null) {
            all.remove(open)
            shotFile(open.id).delete()
        }
        all.add(entry)
        var trimmed = false
        // With MAX_ENTRIES 300, adding a 301st entry removes the finished entry with the smallest
        // createdAt, or the oldest of all entries when none is finished; the list is never empty
        // here, so !! holds.
        while (all.size > NamedValues.MAX_ENTRIES) {
            val oldest = all.filter { it.isFinished() }
                .minByOrNull { it.createdAt }
                ?: all.minByOrNull { it.createdAt }!!
            all.remove(oldest)
            shotFile(oldest.id).delete()
            trimmed = true
        }
        save(all)
        // When both apply, the trim message takes precedence over the update message.
        StatusMessage(
            false,
            if (trimmed) "The queue holds ${NamedValues.MAX_ENTRIES} chats; the oldest was removed."
            else if (open != null) "Updated the earlier entry for this chat."
            else "Added to the queue.",
        )
    }

    /** [enqueue] under the name the chat-list pick adds by. */
    fun add(fu: FollowUpController): StatusMessage = enqueue(fu)

    fun sortedSnapshot(): List<QueueEntry> = synchronized(lock) {
        // Only the returned copy is sorted; the order on disk stays as stored.
        load().sortedWith(ActivityComparator(10))
    }

    /**
     * Replaces the whole stored entry with the same id and stamps updatedAt; unlike save(entry),
     * an unknown id is ignored.
     */
    fun requeue(entry: QueueEntry) = synchronized(lock) {
        val all = load()
        val idx = all.indexOfFirst { it.id == entry.id }
        if (idx >= 0) {
            all[idx] = entry.copy(
                updatedAt = System.currentTimeMillis(),
            )
            save(all)
        }
    }

    fun pendingCount(): Int = synchronized(lock) {
        // Counts unfinished entries whose action is not SKIP.
        load().count { !it.isFinished() && it.action != QueueAction.SKIP }
    }

    fun remove(id: String) {
        synchronized(lock) {
            val all = load()
            // The file is written only when an entry was actually removed, but the screenshot is
            // deleted in every case.
            if (all.removeAll { it.id == id }) {
                save(all)
            }
            shotFile(id).delete()
        }
    }

    /**
     * Rows that fail to parse are skipped silently; they disappear from the file only when expiry
     * triggers a save.
     */
    fun load(): MutableList<QueueEntry> {
        val arr = store.readJsonArray()
        val out = (0 until arr.length()).mapNotNull { i ->
            runCatching { QueueEntryFactory.parse(arr.getJSONObject(i)) }
                .getOrNull()
        }.toMutableList()
        // Age is measured from updatedAt, so any edit through update or requeue resets the 14-day
        // clock.
        val cutoff = System.currentTimeMillis() - NamedValues.MAX_AGE_MS
        val expired = out.filter { it.updatedAt < cutoff }
        if (expired.isNotEmpty()) {
            out.removeAll(expired)
            expired.forEach { shotFile(it.id).delete() }
            save(out)
        }
        return out
    }

    /**
     * These short keys are the form that load hands to QueueEntryFactory.parse; enums are stored
     * by name.
     */
    private fun JSONObject.putEntry(v: QueueEntry): JSONObject = apply {
        put("id", v.id); put("key", v.key); put("plan", v.planId)
        put("name", v.name); put("phone", v.phone); put("email", v.email)
        put("title", v.title); put("ct", v.customerText); put("tr", v.transcript)
        put("chat", v.chatTitle); put("src", v.source); put("grp", v.isGroup)
        put("prev", v.preview); put("sc", v.scenario)
        put("act", v.action.name); put("inc", v.include); put("st", v.status.name)
        put("note", v.statusNote); put("c", v.createdAt); put("u", v.updatedAt)
        put("run", v.runKind); put("nm", v.noteModel); put("ni", v.noteId)
        put("rm", v.resultModel); put("ri", v.resultId)
        put("shot", v.hasShot); put("sn", v.shotNote); put("co", v.companyId)
    }

    fun shotFile(id: String) = File(shotsDir, "$id.jpg")

    /** Keeps [tag] as the queue's entry tag, next to queue.json. */
    fun putEntry(tag: String) = synchronized(lock) { tagFile.writeText(tag) }

    /**
     * Rewrites the whole file from the given list and takes no lock itself.
     */
    fun save(all: List<QueueEntry>) {
        val arr = JSONArray()
        all.forEach { arr.put(JSONObject().putEntry(it)) }
        store.writeFileText(arr.toString())
    }

    /** Stores [entry] in place of the saved entry with its id (added when there is none). */
    fun save(entry: QueueEntry) {
        synchronized(lock) {
            val all = load()
            val i = all.indexOfFirst { it.id == entry.id }
            if (i >= 0) all[i] = entry else all.add(entry)
            save(all)
        }
    }


    /** Every entry in the queue, finished or not. */
    fun total(): Int = synchronized(lock) { load().size }
}
