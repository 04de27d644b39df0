package app.records

import app.calendar.EventRecord
import app.ui.ConnectionStore as JsonFile
import org.json.JSONArray
import org.json.JSONObject
import outbox.HistoryStore
import java.io.File

/**
 * The calendar events this app created, kept in one JSON file: one record per calendar event id,
 * a save replacing the record of the same event. Callers lock on the store to read a consistent
 * list, the same monitor as these methods.
 */
class EventRecordStore(file: File) {
    private val file = JsonFile(file, HistoryStore.PLAIN_MODE)
    private var records: MutableList<EventRecord>? = null

    @Synchronized
    fun all(): List<EventRecord> = ArrayList(load())

    @Synchronized
    fun find(eventId: Long): EventRecord? = load().firstOrNull { it.eventId == eventId }

    @Synchronized
    fun save(record: EventRecord) {
        val list = load()
        list.removeAll { it.eventId == record.eventId }
        list.add(record)
        val array = JSONArray()
        for (r in list) {
            array.put(JSONObject().put("op", r.opId).put("id", r.eventId).put("c", r.calendarId)
                .put("t", r.title).put("s", r.start).put("e", r.end).put("d", r.description)
                .put("a", r.createdAt).put("x", r.deleted))
        }
        file.writeFileText(array.toString())
    }

    private fun load(): MutableList<EventRecord> {
        records?.let { return it }
        val array = file.readJsonArray()
        val list = ArrayList<EventRecord>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            list.add(EventRecord(o.optString("op"), o.optLong("id"), o.optLong("c"), o.optString("t"),
                o.optLong("s"), o.optLong("e"), o.optString("d"), o.optLong("a"), o.optBoolean("x")))
        }
        records = list
        return list
    }
}
