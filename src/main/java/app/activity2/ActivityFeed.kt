/*
 * Serves the Today feed and keeps it in a per-connection cache. fetchFeed returns the cached copy
 * if it is fresh; otherwise it calls the client with the keys already handled today and saves the
 * answer. Every result, cached or fetched, goes through filterHandled, which hides handled items
 * and recounts the bucket totals. unmarkHandled removes one key from the handled set so that its
 * item shows again. The current time comes from FileCache.clock and is read in the system time
 * zone.
 */
package app.activity2

import app.cache.FileCache
import app.capture.model.OdooErrors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal class ActivityFeed(
    private val cache: TodayStore,
    private val handled: DayKeyStore,
    /** Fetches the day's Today data given the keys already handled today (StoreFactory passes ActionDispatcher(23)). */
    private val client: (Any?) -> Any?,
) {
    private val clock = FileCache.clock
    private val zone: () -> ZoneId = { ZoneId.systemDefault() }

    data class FetchResult(val data: TodayData?, val error: String?, val fromCache: Boolean)

    fun loadCached(connKey: String): TodayData? = cache.load(connKey)?.let(::filterHandled)

    fun fetchFeed(connKey: String, force: Boolean): FetchResult {
        val cached = cache.load(connKey)
        /**
         * The cache is reused only when not forced, under two minutes old and from the same day.
         * For example, a copy saved 90,000 ms ago is reused, while one saved 150,000 ms ago is
         * fetched again.
         */
        if (!force && cached != null && clock.now() - cached.asOf < 2 * 60_000 && cached.today == today()) return FetchResult(data = filterHandled(cached), error = null, fromCache = true)
        return try {
            // If the client returns something other than TodayData, the cast throws
            // ClassCastException, and the catch below handles it like a failed fetch.
            val data = client.invoke(handled.keysForDay(today())) as TodayData
            cache.save(connKey, data)
            FetchResult(data = filterHandled(data), error = null, fromCache = false)
        } catch (exception: Exception) {
            // A failed fetch still returns whatever cached copy exists, with the error text cut to
            // 200 characters. fromCache reports whether that copy existed.
            FetchResult(data = cached?.let(::filterHandled), error = OdooErrors.describeText(exception).take(200), fromCache = cached != null)
        }
    }

    fun unmarkHandled(connKey: String, item: TodayItem, data: TodayData?) {
        val day = data?.today ?: today()
        val keys = handled.keysForDay(day).toMutableSet()
        keys.remove(item.key)
        // Rewrites the whole handled set under "h_keys" as newline-joined keys, without the
        // removed key.
        handled.prefs.putString("h_keys", keys.joinToString("\n"))
        if (data != null) cache.save(connKey, data)
    }

    fun today(): LocalDate = Instant.ofEpochMilli(clock.now()).atZone(zone()).toLocalDate()

    private fun filterHandled(data: TodayData): TodayData {
        val hidden = handled.keysForDay(data.today)
        // With nothing handled, the data and its counts are returned unchanged.
        if (hidden.isEmpty()) return data
        val items = data.items.filterNot { it.key in hidden }
        return data.copy(
            items = items,
            overdue = items.count { it.kind == TaskBucket.OVERDUE },
            dueToday = items.count { it.kind == TaskBucket.TODAY },
            noActivity = items.count { it.kind == TaskBucket.NO_ACTIVITY },
            stale = items.count { it.kind == TaskBucket.STALE },
            missed = items.count { it.kind == TaskBucket.MISSED_CALL },
        )
    }

    /** [fetchFeed] under the diagnostics' name (DiagnosticsTask's last check). */
    fun increment(connKey: String, force: Boolean): FetchResult = fetchFeed(connKey, force)
}
