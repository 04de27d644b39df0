package app.activity2

import app.ui.PayloadHolder
import org.json.JSONObject
import outbox.HistoryStore
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * The per-day activity counts, keyed by local calendar day.
 *
 * Storage is one small JSON file, rewritten whole on each bump — tiny (one object per active
 * day, pruned to 120 days).
 */
internal class DailyStats(file: File) {
    /**
     * The zone is read on every call, so a device zone change moves the day boundary.
     */
    private val zoneProvider: () -> ZoneId = { ZoneId.systemDefault() }

    /** The local calendar day of the current moment. */
    fun today(): LocalDate =
        Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zoneProvider()).toLocalDate()

    private val fileStore = PayloadHolder(file, HistoryStore.PLAIN_MODE)
    /** The file the counts are written to (the undo bar writes a lowered count back through it). */
    val store: PayloadHolder get() = fileStore
    private var cache: JSONObject? = null

    @Synchronized
    private fun loadJson(): JSONObject {
        // After the first load the cached object is authoritative, and the file is not reread.
        cache?.let { return it }
        val parsed = fileStore.readJsonObject()
        // A wrong version or a missing days map starts empty, and the next record overwrites the
        // file.
        val loaded = if (parsed.optInt("v") == 1 && parsed.optJSONObject("days") != null) {
            parsed
        } else {
            JSONObject().put("v", 1).put("days", JSONObject())
        }
        cache = loaded
        return loaded
    }

    /** Drops every recorded day (the progress numbers start again from zero). */
    @Synchronized
    /** The counts as stored: {"v": 1, "days": {date: {kind: count}}}. */
    fun data(): JSONObject = loadJson()

    @Synchronized
    fun clear() {
        val empty = JSONObject().put("v", 1).put("days", JSONObject())
        cache = empty
        fileStore.writeFileText(empty.toString())
    }

    /** The day's [DayCounts] — the persisted four. Zeros when [date] is absent (a day with no
     * recorded activity is not written at all). */
    @Synchronized
    fun statsFor(date: LocalDate): DayCounts {
        val days = loadJson().getJSONObject("days")
        val day = days.optJSONObject(date.toString())
            ?: return DayCounts(leads = 0, followUps = 0, replies = 0, undone = 0)
        return DayCounts(
            leads = day.optInt("cap"),
            followUps = day.optInt("done"),
            replies = day.optInt("reply"),
            undone = day.optInt("undo"),
        )
    }

    companion object {
        /** One booking: bump [entry]'s counter for today and prune anything older than
         * 120 days so the file cannot grow without bound. Serialized through the instance's
         * monitor so two fast bumps cannot lose an update. */
        fun record(stats: DailyStats, entry: StatsEvent) {
            // This locks the same monitor as the @Synchronized methods, so reads never see a
            // half-applied bump.
            synchronized(stats) {
                val days = stats.loadJson().getJSONObject("days")
                val key = stats.today().toString()
                // A day gets an entry only on its first bump.
                val day = days.optJSONObject(key) ?: JSONObject().also { days.put(key, it) }
                val k = entry.kind
                // The kind string is the stored key as is, and statsFor reads only cap, done,
                // reply and undo.
                day.put(k, day.optInt(k) + 1)
                // Keys are ISO yyyy-MM-dd, so string order matches date order.
                val cutoff = stats.today().minusDays(120).toString()
                // Keys are copied to a list first, so removal doesn't disturb the live key
                // iterator.
                days.keys().asSequence().toList().filter { it < cutoff }.forEach { days.remove(it) }
                // This writes the cached object, which already holds the bump and the pruning
                // above.
                stats.fileStore.writeFileText(stats.loadJson().toString())
            }
        }

        /** MON..today week total — sums [statsFor] over each day of the current week. */
        fun weekTotal(stats: DailyStats): DayCounts {
            val today = stats.today()
            val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            var total = DayCounts(leads = 0, followUps = 0, replies = 0, undone = 0)
            var date = monday
            // The range runs from Monday through today inclusive, so on a Monday it sums one day.
            while (!date.isAfter(today)) {
                total = total.plus(stats.statsFor(date))
                date = date.plusDays(1)
            }
            return total
        }
    }
}
