package app.stats

import app.activity2.DailyStats
import app.activity2.StatsEvent
import app.dispatch.AppServices
import app.ui.ConnectionStore
import java.io.File
import org.json.JSONObject
import outbox.HistoryStore

/** A counted event of the day's stats. */
typealias StatKind = StatsEvent

/** The stores the undo bar updates: today's counts and the last capture. */
internal object Services {
    private val last by lazy {
        LastCapture(ConnectionStore(File(AppServices.lazyDir(), "last_capture.json"), HistoryStore.PLAIN_MODE))
    }

    fun stats(): DailyStats = AppServices.statsStore()

    fun lastCapture(): LastCapture = last
}

/** The last capture saved, as {"m": model, "i": record id}, in [store]. */
class LastCapture(val store: ConnectionStore)

/** Counts one [kind] for today. */
internal fun DailyStats.record(kind: StatKind) = DailyStats.record(this, kind)

fun ConnectionStore.read(): JSONObject = readJsonObject()

fun ConnectionStore.write(text: String) = writeFileText(text)

fun ConnectionStore.clear() = deleteFile()

/** A Today item's use: [record] counts that [label] was opened for [model] (written to [store]). */
class UsageLog(val store: ConnectionStore, val model: String) {
    fun record(label: String) {
        val counts = store.read()
        val key = "$model:$label"
        counts.put(key, counts.optInt(key) + 1)
        store.write(counts.toString())
    }
}
