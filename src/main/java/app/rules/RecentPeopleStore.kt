/*
 * Keeps a newest-first list of recently opened contacts, stored as a JSON array through a
 * ConnectionStore and mirrored in a cache. getRecent reads the file once, parsing each object with
 * ItemJsonParser and skipping other entries. addRecent edits that cached list in place, then
 * rewrites the whole file.
 */
package app.rules

import outbox.HistoryStore.Companion.PLAIN_MODE
import app.ui.ConnectionStore
import app.util.ItemJsonParser
import org.json.JSONArray
import java.io.File

/**
 * Keeps the most recently used contacts, newest first and at most [MAX], as a JSON array in a file.
 */
class RecentPeopleStore(file: File) {
    private val jsonStore = ConnectionStore(file, PLAIN_MODE)
    private var cache: ArrayList<RecentPerson>? = null

    /**
     * After the first load, the cache itself is returned, so addRecent's cast and edits change it
     * directly.
     */
    @Synchronized fun getRecent(): List<RecentPerson> = cache?.let { it } ?: jsonStore.readJsonArray().let { o ->
        ArrayList<RecentPerson>().also { for (i in 0 until o.length()) o.optJSONObject(i)?.let(ItemJsonParser::fromJson)?.let(it::add) }
    }.let { ArrayList(it) }.also { cache = it }

    @Synchronized fun addRecent(name: String, serverId: Int, phone: String, model: String, how: String?) {
        val cleanName = name.trim().take(80)
        if (cleanName.isEmpty() && phone.isBlank()) return                       // nothing to show
        val entry = RecentPerson(cleanName.ifEmpty { phone }, phone.trim(), model, serverId, how,
            System.currentTimeMillis())
        val list = getRecent() as ArrayList<RecentPerson>
        // Dropping every entry with the same key before inserting keeps one entry per key, holding
        // the latest time.
        list.removeAll { it.key() == entry.key() }                               // dedupe (newest wins)
        list.add(0, entry)
        // For example, 41 entries after the insert lose the oldest, leaving 40.
        while (list.size > MAX) list.removeAt(list.size - 1)
        jsonStore.writeFileText(JSONArray().apply { list.forEach { put(it.toJson()) } }.toString())
    }

    /** Remembers one opened person ([addRecent]). */
    fun log(name: String, serverId: Int, phone: String, model: String, how: String?) = addRecent(name, serverId, phone, model, how)

    companion object { private const val MAX = 40 }
}
