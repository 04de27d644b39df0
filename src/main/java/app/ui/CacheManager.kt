/*
 * Keeps RecordRow entries by key in memory, filled once from a JSON file and bound to one
 * connection string; a single instance per process comes from getRecordCache. load() is guarded by
 * the ready flag both before and inside lock, so the file is read at most once until a clear.
 * get() and load() both drop rows that fail isFresh. setConnection() loads first, then wipes
 * memory and the file when the connection changes; every change to entries happens while lock is
 * held.
 */
package app.ui

import android.content.Context
import app.rules.KeywordCache
import outbox.HistoryStore
import java.io.File
import org.json.JSONArray
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Record cache persisted through a ConnectionStore and bound to one connection.
 * Entries older than seven days, or dated too far in the future, are dropped.
 */
class CacheManager(store: ConnectionStore?) {

    /**
     * May be null: load() then throws through !!, and clear() skips deleting the file.
     */
    val source = store
    val entries = KeywordCache(this)

    /**
     * Set after a load or a clear, so load() will not reread a file that clear() just deleted.
     */
    @Volatile private var ready = false

    /**
     * Empty means no connection is bound yet; the setter is exposed to Java as putConnection.
     */
    @Volatile @set:JvmName("putConnection") var connection = ""
    @Volatile var loaded = false

    /**
     * Incremented on every clear.
     */
    val generation = AtomicInteger()
    val lock = Any()

    // Returns the current time used for freshness checks.
    @Volatile private var lazyValue: () -> Any = { System.currentTimeMillis() }

    /** Runs the delayed saves of the entries (DelayedRunnable), one after another. */
    val lazyHolder = lazy<Executor> { Executors.newSingleThreadExecutor() }

    /**
     * Milliseconds from System.currentTimeMillis() unless lazyValue is replaced.
     */
    fun clock(): Long = (lazyValue() as Number).toLong()

    /**
     * Empties memory, forgets the connection, marks the cache ready and deletes the backing file,
     * all under lock.
     */
    fun clear() {
        synchronized(lock) {
            generation.incrementAndGet()
            entries.clear()
            connection = ""
            ready = true
            source?.deleteFile()
        }
    }

    fun load() {
        if (ready) return

        synchronized(lock) {
            if (ready) return

            // File layout: "o" is the connection and "e" the entry list; each entry has "k" key,
            // "r" record, "n" rank strings, "a" related objects and "t" save time.
            val state = source!!.readJsonObject()
            connection = state.optString("o")

            val list =
                state.optJSONArray("e") ?: JSONArray()

            for (i in 0 until list.length()) {
                // A broken entry is skipped.
                runCatching {
                    val v = list.getJSONObject(i)

                    val n =
                        v.optJSONArray("a") ?: JSONArray()

                    val q =
                        v.optJSONArray("n") ?: JSONArray()

                    val key =
                        v.getString("k")

                    val r =
                        v.getJSONObject("r")

                    val rank =
                        (0 until q.length()).map { q.getString(it) }

                    val rr =
                        (0 until n.length()).mapNotNull { n.optJSONObject(it) }

                    val savedAt =
                        v.optLong("t")

                    val record =
                        RecordRow(r, rank, rr, savedAt)

                    // The first entry for a key wins; a missing "t" reads as 0, which isFresh
                    // rejects.
                    if (!entries.containsKey(key) &&
                        isFresh(record)) {

                        entries.put(key, record)
                    }
                }
            }

            ready = true
        }
    }

    fun get(key: String): RecordRow? {
        synchronized(lock) {
            val record = entries.get(key) as RecordRow? ?: return null

            // A row that has expired is removed on read instead of returned.
            return if (isFresh(record)) record else {
                entries.remove(key)
                null
            }
        }
    }

    fun isFresh(e: RecordRow): Boolean {

        val t =
            e.createdAt
        val now =
            (lazyValue() as Number).toLong()

        // With now = 10,000,000 ms, a row saved at 9,800,000 passes, since it is 200,000 ms old;
        // one saved at 10,400,000 fails, since it is 400,000 ms ahead, which is above the 300,000
        // ms limit.
        return t > 0L &&
                now - t <= MAX_TOTAL_AGE_MS &&
                t - now < MAX_FUTURE_SKEW_MS
    }

    fun setConnection(connection: String) {
        // An empty connection is ignored and the current binding kept.
        if (connection.isEmpty()) return

        // Loading first means the connection stored in the file is known before comparing.
        load()

        synchronized(lock) {
            if (this.connection.isNotEmpty() &&
                this.connection != connection) {

                // clear() takes lock again; it is re-entrant, so this does not block.
                clear()
            }

            this.connection = connection
        }
    }

    companion object {

        private const val MAX_TOTAL_AGE_MS = 604_800_000L

        private const val MAX_FUTURE_SKEW_MS = 300_000L

        @Volatile
        var instance: CacheManager? = null

        /** The process's one record cache, kept in record_cache.json among the app's files. */
        @JvmStatic
        fun getRecordCache(ctx: Context): CacheManager = instance ?: synchronized(this) {
            // Double-checked creation; the application context is used, so no activity is kept
            // alive by the singleton.
            instance ?: CacheManager(ConnectionStore(File(ctx.applicationContext.filesDir, "record_cache.json"), HistoryStore.PLAIN_MODE))
                .also { instance = it }
        }
    }
}
