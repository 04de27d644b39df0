package app.odoo.sync

import app.capture.model.SessionManager
import app.company.CompanyContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lookup back end: loads context snapshots from the bound Odoo session and keeps the
 * remembered contacts (a caller name with the numbers its lookups found) in [source].
 */
class ContextBackend(val source: PhoneStore) {

    /** Remembered contacts, read from [source] on first use. */
    var entries: MutableList<ContactRecord> = readEntries()

    private fun readEntries(): MutableList<ContactRecord> {
        val arr = source.store.readJsonArray()
        val out = ArrayList<ContactRecord>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val phones = o.optJSONArray("p") ?: JSONArray()
            val items = ArrayList<ContactItem>()
            for (j in 0 until phones.length()) items.add(ContactItem(phones.optString(j)))
            out.add(ContactRecord(o.optString("k").ifEmpty { null }, o.optString("n"), items, o.optLong("at")))
        }
        return out
    }

    /** Loads the records matching [keys] for [kinds] from the current Odoo session. */
    fun load(keys: ScreenKeys, kinds: Set<RecordKind>): ContextSnapshot {
        val client = SessionManager.instance.client()
        val searcher = RecordSearcher(OdooRecordGateway(client), { CompanyContext.getCompanyId() },
            { id -> CompanyContext.activeCompanies?.displayName(id) ?: "" })
        // The third argument is the signed-in user's id, which the snapshot carries as uid.
        return searcher.loadRecords(keys, kinds, client.uid)
    }

    /** Remembers the numbers of [keys] under its screen name, once a lookup by them found records. */
    @Synchronized
    fun remember(keys: ScreenKeys) {
        val name = keys.name.trim()
        if (name.isEmpty() || keys.phones.isEmpty()) return
        val record = entries.firstOrNull { it.name == name }
            ?: ContactRecord(name.lowercase(), name, ArrayList(), 0L).also { entries.add(it) }
        for (phone in keys.phones) {
            if (record.items.none { it.phone == phone.raw }) record.items.add(ContactItem(phone.raw))
        }
        record.updatedAt = System.currentTimeMillis()
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().put("k", e.key).put("n", e.name).put("at", e.updatedAt)
                .put("p", JSONArray(e.items.map { it.phone })))
        }
        source.store.writeFileText(arr.toString())
    }

    /** Remembered numbers by name; [key] maps a name to the index key (the full name, its first two words). */
    @Synchronized
    fun index(key: (String) -> String?): Map<String, List<String>> {
        val out = LinkedHashMap<String, MutableList<String>>()
        for (e in entries) {
            val k = key(e.name) ?: continue
            val numbers = out.getOrPut(k) { ArrayList() }
            for (item in e.items) if (item.phone !in numbers) numbers.add(item.phone)
        }
        return out
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: ContextBackend? = null
    }
}
