/*
 * Keeps one Today snapshot in a versioned JSON file and ties it to a connection key. save wraps
 * the data as {"v": 1, "conn": key, "data": {...}} with short field names and rewrites the whole
 * file. load reads the file back and rebuilds the snapshot, with items going through
 * todayItemFromJson. Both go through the same PayloadHolder, so each save replaces whatever was
 * there before.
 */
package app.activity2

import app.util.todayItemFromJson
import app.ui.PayloadHolder
import org.json.JSONObject
import outbox.HistoryStore
import java.io.File
import java.time.LocalDate

/**
 * The Today snapshot: one small JSON file, written whole on each save and tagged with the
 * connection it was written for, so [load] never serves another connection's snapshot.
 */
internal class TodayStore(file: File) {
    private val store = PayloadHolder(file, HistoryStore.PLAIN_MODE)

    /** The snapshot IF it was written for connection [connKey]; null = no snapshot, corrupt,
     * or another connection's. */
    fun load(connKey: String): TodayData? {
        val j = store.readJsonObject()
        // Both the version and the connection must match exactly: a snapshot saved under key "A"
        // and loaded with "B" yields null.
        if (j.optInt("v") != 1 || j.optString("conn") != connKey) return null
        val d = j.optJSONObject("data") ?: return null
        // A missing "asOf" or "today", or a date LocalDate.parse rejects, throws inside the block
        // and becomes null instead of failing the caller.
        return runCatching {
            // With no "items" array the list is empty, and mapNotNull drops any item that
            // todayItemFromJson returns null for.
            val items = d.optJSONArray("items") ?: org.json.JSONArray()
            TodayData(
                asOf = d.getLong("asOf"),
                today = LocalDate.parse(d.getString("today")),
                items = (0 until items.length()).mapNotNull { todayItemFromJson(items.getJSONObject(it)) },
                overdue = d.optInt("od"),
                dueToday = d.optInt("dt"),
                noActivity = d.optInt("na"),
                stale = d.optInt("st"),
                missed = d.optInt("mc"),
                notes = (0 until (d.optJSONArray("notes")?.length() ?: 0))
                    .map { d.getJSONArray("notes").getString(it) },
            )
        }.getOrNull()
    }

    /** Replace the snapshot, tagged with [connKey]. */
    fun save(connKey: String, data: TodayData) {
        // The keys "od", "dt", "na", "st" and "mc" must stay in step with the names load reads, or
        // those counts come back as zero.
        val json = JSONObject()
            .put("v", 1)
            .put("conn", connKey)
            .put(
                "data",
                JSONObject()
                    .put("asOf", data.asOf)
                    .put("today", data.today.toString())
                    .put("od", data.overdue)
                    .put("dt", data.dueToday)
                    .put("na", data.noActivity)
                    .put("st", data.stale)
                    .put("mc", data.missed)
                    .put("notes", org.json.JSONArray(data.notes))
                    .put(
                        "items",
                        org.json.JSONArray().apply {
                            // Enums are stored by name, and a null due date is written as JSON
                            // NULL so the "d" key is still present.
                            for (it in data.items) {
                                put(
                                    JSONObject()
                                        .put("k", it.key)
                                        .put("kind", it.kind.name)
                                        .put("t", it.title)
                                        .put("s", it.subtitle)
                                        .put("m", it.model)
                                        .put("i", it.resId)
                                        .put("a", it.activityId)
                                        .put("p", it.phone)
                                        .put("d", it.due?.toString() ?: JSONObject.NULL)
                                        .put("l", it.daysLate)
                                        .put("pa", it.primary.name)
                                        .put("o", org.json.JSONArray(it.others.map { e -> e.name }))
                                        .put("at", it.atMs),
                                )
                            }
                        },
                    ),
            )
        // Rewrites the file whole, so a snapshot for another connection is lost.
        store.writeFileText(json.toString())
    }
}
