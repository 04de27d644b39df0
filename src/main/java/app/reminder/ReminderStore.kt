package app.reminder

import org.json.JSONArray
import org.json.JSONObject
import reminders.Reminder
import java.io.File

/**
 * The reminders, kept as a JSON array in [file]. Callers that load, change and save hold [lock]
 * across the three steps.
 */
class ReminderStore(private val file: File) {
    val lock = Any()

    /** Every stored reminder; an unreadable file reads as none. */
    fun load(): MutableList<Reminder> = synchronized(lock) {
        val array = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return mutableListOf()
        (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let(::fromJson) }.toMutableList()
    }

    fun save(list: List<Reminder>) {
        synchronized(lock) {
            file.parentFile?.mkdirs()
            val array = JSONArray()
            for (r in list) array.put(toJson(r))
            // Written next to the file first, so a failed write leaves the old list in place.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(array.toString())
            tmp.renameTo(file)
        }
    }

    /** The reminders still waiting, the one that rings first first. */
    fun activeSorted(): List<Reminder> = load().filter { !it.isDone() }.sortedBy { it.ringAt() }

    private fun toJson(r: Reminder): JSONObject = JSONObject()
        .put("id", r.id).put("s", r.summary).put("w", r.who).put("t", r.title).put("l", r.label)
        .put("m", r.model).put("r", r.recordId).put("at", r.atMs).put("c", r.createdAt)
        .put("u", r.updatedAt).put("sn", r.snoozeMinutes).put("d", r.doneAt)

    private fun fromJson(o: JSONObject): Reminder? {
        val id = o.optString("id")
        if (id.isEmpty()) return null
        return Reminder(
            id, o.optString("s"), o.optString("w"), o.optString("t"), o.optString("l"),
            o.optString("m"), o.optInt("r"), o.optLong("at"), o.optLong("c"), o.optLong("u"),
            o.optInt("sn"), o.optLong("d"),
        )
    }
}
