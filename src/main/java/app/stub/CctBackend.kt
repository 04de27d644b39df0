package app.stub

import android.content.Context
import app.calendar.PhoneEventRecord
import outbox.HistoryStore
import app.ui.ConnectionStore
import java.io.File
import org.json.JSONArray

/**
 * Shared implementation whose behaviour is selected by [kind]; [target] holds the object it works on.
 */
class CctBackend(@JvmField val kind: Int, @JvmField val target: Any?) : x0.b_2 {

    /**
     * Persists calendar event links as JSON in "calendar_links.json" inside the given directory.
     * All read and write operations are synchronized.
     */
    constructor(calendarLinksFile: File) : this(
        5,
        ConnectionStore(File(calendarLinksFile, "calendar_links.json"), HistoryStore.PLAIN_MODE)
    )

    override fun get(): Any {
        val context = (target as b.a_2).b as Context
        val firstProvider = app.runtime.RuntimeClock(9)
        val secondProvider = app.runtime.RuntimeClock(8)
        return v0.i_2(context, firstProvider, secondProvider, 3)
    }

    /**
     * Finds a PhoneEventRecord by its Odoo event ID.
     * Returns the last matching record, or null if not found.
     */
    @Synchronized
    fun findById(odooEventId: Int): PhoneEventRecord? {
        val events = loadEvents()
        var lastFound: PhoneEventRecord? = null
        // The whole list is scanned, so with duplicate IDs the last one wins; an empty list gives
        // null.
        for (event in events) {
            if (event.odooEventId == odooEventId) {
                lastFound = event
            }
        }
        return lastFound
    }

    @Synchronized
    fun loadEvents(): ArrayList<PhoneEventRecord> {
        val jSONArray: JSONArray = (target as ConnectionStore).readJsonArray()

        val arrayList = ArrayList<PhoneEventRecord>()
        for (index in 0 until jSONArray.length()) {
            // Entries that cannot be parsed are skipped.
            val phoneEventRecord = runCatching {
                val jsonObject = jSONArray.getJSONObject(index)
                PhoneEventRecord(
                    jsonObject.optInt("o"),
                    jsonObject.optLong("p"),
                    jsonObject.optLong("c"),
                    jsonObject.optString("op"),
                    jsonObject.optString("t"),
                    jsonObject.optLong("s"),
                    jsonObject.optLong("a")
                )
            }.getOrNull()
            if (phoneEventRecord != null) {
                arrayList.add(phoneEventRecord)
            }
        }
        return arrayList
    }

    /**
     * Replaces any record with the same Odoo event ID by the given one and caps the stored list at 60 entries.
     */
    @Synchronized
    fun removeEvent(phoneEventRecord: PhoneEventRecord) {
        val loadEvents = loadEvents()
        val arrayList = ArrayList<PhoneEventRecord>()
        for (phoneEventRecord2 in loadEvents) {
            if (phoneEventRecord2.odooEventId != phoneEventRecord.odooEventId) {
                arrayList.add(phoneEventRecord2)
            }
        }

        // Filtering first means no older record with this ID is left beside the given one after
        // the save.
        saveEvents((arrayList + phoneEventRecord).takeLast(60))
    }

    @Synchronized
    fun removeEventById(odooEventId: Int) {
        val events = loadEvents()
        val filtered = ArrayList<PhoneEventRecord>()

        for (event in events) {
            if (event.odooEventId != odooEventId) {
                filtered.add(event)
            }
        }

        // The file is rewritten even when no record matched the ID.
        saveEvents(filtered)
    }

    @Synchronized
    fun saveEvents(events: List<*>) {
        val store = target as ConnectionStore
        val jsonArray = JSONArray()
        for (event in events) {
            // A non-record element throws here before anything is written, so a failed cast leaves
            // the file unchanged.
            jsonArray.put((event as PhoneEventRecord).toJson())
        }
        store.writeFileText(jsonArray.toString())
    }

    /** The calendar-removal names for [findById] and [removeEventById]. */
    fun findRecord(odooEventId: Int): PhoneEventRecord? = findById(odooEventId)
    fun delete(odooEventId: Int) = removeEventById(odooEventId)
}
