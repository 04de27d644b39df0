package app.odoo.sync

import app.ui.PayloadHolder
import app.util.ContextJsonParser
import org.json.JSONArray
import org.json.JSONObject

/** Saved context snapshots keyed by scope and signature, newest first and at most 40. */
class SnapshotCache(internal val store: PayloadHolder) {
    /**
     * Null until the first load. After that, this one list is the live cache that putSnapshot
     * edits under the lock.
     */
    internal var entries: ArrayList<ScopedEntry>? = null
    internal val lock = Any()

    fun loadEntries(): ArrayList<ScopedEntry> {
        // Once loaded, the list is returned without locking. The first load reads the store inside
        // the lock, so it runs only once.
        entries?.let { return it }
        return synchronized(lock) { entries ?: readEntries().also { entries = it } }
    }

    private fun readEntries(): ArrayList<ScopedEntry> = ArrayList(buildList {
        val arr = store.readJsonArray()
        for (i in 0 until arr.length()) {
            // An entry that fails to parse is skipped, so one bad record does not lose the rest.
            runCatching {
                val o = arr.getJSONObject(i)
                val so = o.getJSONObject("s")
                ScopedEntry(o.getString("sc"), o.getString("sg"), o.getLong("at"),
                    ContextJsonParser.parseContext(so))
            }.getOrNull()?.let { add(it) }
        }
    })

    /**
     * Writes the whole list, replacing everything held by the store.
     */
    fun saveEntries(list: List<ScopedEntry>) {
        val arr = JSONArray()
        for (e in list) {
            val p = e.payload ?: continue
            val keys = p.keys
            val so = JSONObject()
                .put("phones", JSONArray(keys.phones.map { it.raw }))
                .put("emails", JSONArray(keys.emails))
                .put("name", keys.name).put("pkg", keys.packageName)
                .put("partners", JSONArray(p.partners.map { it.toJson() }))
                .put("records", JSONArray(p.records.map { it.toJson() }))
                .put("acts", JSONArray(p.activities.map { a ->
                    JSONObject().put("id", a.id).put("m", a.resModel).put("r", a.resId).put("rn", a.resName)
                        .put("s", a.summary).put("t", a.typeName).put("d", a.deadline).put("un", a.userName)
                        .put("ui", a.userId).put("c", a.companyId).put("st", a.state).put("ct", a.category)
                        .put("ic", a.icon).put("no", a.note).put("tz", a.userTz).put("cw", a.canWrite)
                        .put("ra", a.readAt)
                }))
                .put("kinds", JSONArray(p.kinds.values.map { k ->
                    JSONObject().put("k", k.kind.name).put("a", k.available).put("m", k.hasMore).put("r", k.reason)
                }))
                .put("amb", JSONArray(p.ambiguous))
                .put("asOf", p.asOf).put("uid", p.uid).put("unpaid", p.unpaidText)
            val companies = JSONObject()
            // JSON object keys must be strings, so company ids are written as their decimal text.
            for ((id, name) in p.companiesSeen) companies.put(id.toString(), name)
            so.put("cs", companies).put("oc", p.otherCompany)
            arr.put(JSONObject()
                .put("sc", e.scope).put("sg", e.label).put("at", e.stamp)
                .put("s", so))
        }
        store.writeFileText(arr.toString())
    }

    /**
     * The saved snapshot for [scope] and [signature] with asOf set to its save time, paired
     * with whether it is over a minute old; null when there is none or it is over 12 hours old.
     */
    fun getSnapshot(scope: String, signature: String): Pair<ContextSnapshot, Boolean>? = synchronized(lock) {
        val entry = loadEntries().firstOrNull { it.scope == scope && it.label == signature } ?: return@synchronized null
        val now = System.currentTimeMillis()
        // 43_200_000 ms is 12 hours. Older entries are treated as absent.
        if (now - entry.stamp > 43_200_000L) return@synchronized null
        // 60_000 ms is one minute.
        val aged = (now - entry.stamp) > 60_000L
        // asOf is replaced by the save time, so callers see when the data was fetched rather than
        // what was stored.
        (entry.payload ?: return@synchronized null).copy(asOf = entry.stamp) to aged
    }

    fun putSnapshot(scope: String, signature: String, payload: ContextSnapshot) = synchronized(lock) {
        val list = loadEntries()
        // Each scope and signature pair has at most one entry. The replacement goes to the front,
        // keeping the list newest first.
        list.removeAll { it.scope == scope && it.label == signature }
        // Stored snapshots are always marked online.
        list.add(0, ScopedEntry(scope, signature, System.currentTimeMillis(), payload.copy(offline = false)))
        // Only entries of this scope are kept. This includes the one just added.
        list.removeAll { it.scope != scope }
        // Newest first, so trimming from the end drops the oldest beyond 40.
        while (list.size > 40) list.removeAt(list.size - 1)
        saveEntries(list)
    }
}
