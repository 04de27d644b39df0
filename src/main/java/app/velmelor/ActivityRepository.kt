package app.velmelor

import app.activity.DashboardJson
import core.ConnectionStore
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import outbox.ErrorClassifier
import outbox.AppContainer
import outbox.ErrorKind
import outbox.HistoryStore
import java.io.File

class ActivityRepository(dir: File) {
    private val loader: (OdooClient, PrefsHolder, Long) -> DailySummary = ::fetchSummary
    /**
     * One file serves every connection; the stored "conn" key keeps one connection's data from
     * another's.
     */
    private val fileCache = ConnectionStore(File(dir, "myday_cache.json"), HistoryStore.PLAIN_MODE)
    /**
     * Volatile, so a refresh on one thread is seen by readers on others.
     */
    @Volatile private var memCache: Pair<String, DailySummary>? = null
    /** The team's summary kept for My day's "My team" view; null until one is kept. */
    @Volatile var cachedTeamSummary: DailySummary? = null

    /**
     * The list kept for the last connection, from memory, else from the file: its time, the
     * connection key it was stored for, and the list; null when nothing is kept.
     */
    val cachedSummary: Triple<Long, String, DailySummary>?
        get() {
            val key = memCache?.first ?: fileCache.readJsonObject().optString("conn")
            return readCache(key)?.let { Triple(it.asOf, key, it) }
        }

    /**
     * My day's load off the main thread: the list for the connection [connKey] names, from the
     * cache or fetched ([force] always fetches), as [loadActivities] decides. A failed fetch throws
     * its message, so the caller falls back to the cached list with it. Only the user's own list
     * is loaded ([teamScope] false).
     */
    suspend fun morningDigest(
        force: Boolean,
        connKey: () -> String,
        @Suppress("UNUSED_PARAMETER") teamScope: Boolean,
    ): DailySummary? = withContext(Dispatchers.IO) {
        val result = loadActivities({ SessionManager.client() }, connKey(), AppContainer.prefsHolderLazy.value, force)
        result.message?.let { throw IllegalStateException(it) }
        result.summary
    }

    fun loadActivities(
        clientProvider: () -> OdooClient,
        connKey: String,
        prefs: PrefsHolder,
        forceRefresh: Boolean
    ): SummaryResult {
        val cached = readCache(connKey)
        val now = System.currentTimeMillis()
        // Cached data is reused for 2 minutes (120000 ms) unless a refresh is forced.
        if (!forceRefresh && cached != null && now - cached.asOf < 120000L) {
            return SummaryResult(cached, false, null)
        }
        return try {
            val fresh = loader.invoke(clientProvider.invoke(), prefs, now)
            // The file is written before the memory cache, so a failed write leaves the old memory
            // entry.
            fileCache.writeFileText(JSONObject().put("conn", connKey).put("data", fresh.toJson()).toString())
            memCache = Pair(connKey, fresh)
            SummaryResult(fresh, false, null)
        } catch (e: ApiException) {
            val kind = ErrorClassifier.classifyCode(e.code)
            val msg = when (kind) {
                ErrorKind.NETWORK -> "Odoo is not reachable"
                else -> OdooErrors.userMessage(e.message, e.code)
            }
            // An API failure returns the cached data marked stale, with a message; other
            // exceptions propagate.
            SummaryResult(cached, cached != null, msg)
        }
    }

    fun readCache(connKey: String): DailySummary? {
        val mem = memCache
        if (mem != null && mem.first == connKey) return mem.second
        val json = fileCache.readJsonObject()
        // A file written for another connection is ignored.
        if (json.optString("conn") != connKey) return null
        val result: DailySummary? = try {
            DashboardJson.parseSummary(json.getJSONObject("data"))
        } catch (e: Throwable) {
            null
        }
        if (result != null) memCache = Pair(connKey, result)
        return result
    }

    /** Drops the in-memory copy; the file stays. */
    fun clear() { memCache = null }

    companion object {
        /** Drops the app's repository's in-memory copy ([AppContainer.myDayRepository]). */
        fun clear() = AppContainer.myDayRepository.clear()
    }
}
