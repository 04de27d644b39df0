/*
 * Runs one of three background steps for a RecordPage, chosen by kind: 0 loads the record, 1
 * clears a pending user marker after a delay, and any other kind marks the item done. Loading
 * shows a cached copy on IO first, then fetches the record and updates the page. It stores a
 * fetched row in the shared record cache only if the cache generation read before the fetch is
 * unchanged. The first such store triggers a DelayedRunnable on the cache's executor. Marking done
 * reports the outcome on the host, and on success it starts a new fetch.
 */
package app.ui

import app.util.HapticFeedback
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SyncTask(
    private val model: RecordPage,
    private val generation: Int,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * This constructor gives generation 0 and kind 0, which means a load.
     */
    constructor(model: RecordPage) : this(model, 0, 0)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> load()
            1 -> waitAndReset()
            else -> finish()
        }
    }

    // Shows a cached copy first, then fetches the record and stores it in the cache.
    private suspend fun load() {
        // The cache is consulted only when no row is shown yet.
        if (model.row == null) {
            val rc = withContext(
                Dispatchers.IO,
                HostCallCoroutine(0, null, model),
            ) as RecordRow?
            if (rc != null && model.row == null) {
                // row is checked again after the IO call, so a cached copy never replaces a row
                // set while that call ran.
                model.row = rc.row
                model.notes = rc.notes
                model.activities = rc.acts
                model.loading = false
                // A non-zero cachedAt marks the shown row as coming from the cache. Failure
                // handling relies on this.
                model.cachedAt = rc.createdAt
                model.renderContent()
            }
        }
        // The generation is read before the fetch. For example, if g1 is 3 and a reset raises it
        // to 4 during the fetch, the result is not stored.
        val g1 = CacheManager.getRecordCache(model.host.getContext()).generation.get()
        val result = withContext(
            Dispatchers.IO,
            SuspendAction2(model),
        )
        // loading is cleared whether the fetch succeeds or fails.
        model.loading = false
        (result as Result<Triple<JSONObject?, List<String>, List<JSONObject>>>).onSuccess { (row, notes, acts) ->
            model.row = row
            model.notes = notes
            model.activities = acts
            // A null row means the fetch worked but found nothing. Any fetched row resets cachedAt
            // and offline.
            model.description = if (row == null) "Not found" else null
            model.cachedAt = 0L
            model.offline = false
            if (row != null) {
                val sc = CacheManager.getRecordCache(model.host.getContext())
                val s = model.buildCacheKey()
                // A changed generation means the cache was reset meanwhile; skip storing.
                val stale = synchronized(sc.lock) {
                    // The check and the write share one lock, so a reset cannot happen between
                    // them.
                    if (g1 != sc.generation.get()) true
                    else {
                        sc.entries[s] = RecordRow(row, notes, acts, sc.clock())
                        false
                    }
                }
                // loaded is set once, so DelayedRunnable is started only after the first store
                // that was not stale.
                if (!stale && !sc.loaded) {
                    sc.loaded = true
                    sc.lazyHolder.value.execute(DelayedRunnable(sc, g1, 0))
                }
            }
        }
        result.onFailure {
            // With no row shown, the page reads "Cannot load". A cached row marks the page
            // offline. A row fetched earlier, with cachedAt 0, is left as it is.
            if (model.row == null) model.description = "Cannot load"
            else if (model.cachedAt > 0L) model.offline = true
        }
        model.renderContent()
    }

    private suspend fun waitAndReset() {
        // After 4 seconds, userId is reset only if it still equals this task's generation and the
        // page is not collapsed. For example, with generation 7, if userId has become 8 meanwhile,
        // nothing changes.
        delay(4000L)
        if (model.userId == generation && !model.collapsed) {
            model.userId = 0
            model.renderContent()
        }
    }

    // Marks the item done in the background and reports the outcome on the host.
    private suspend fun finish() {
        val result = withContext(
            Dispatchers.IO,
            SuspendAction2(generation, model),
        )
        // Both of these are reset whatever the outcome.
        model.collapsed = false
        model.userId = 0
        val failed = result.isFailure
        model.host.setTitle(
            when {
                !failed -> "Done"
                // A network IOException gets its own message, which says nothing was changed.
                result.exceptionOrNull() is IOException -> "No connection. Nothing was changed."
                else -> "Cannot mark done"
            },
        )
        if (!failed) {
            HapticFeedback.performToggleHaptic(model.container)
            // On success the record is fetched again so the page shows its new state. A failure
            // only re-renders.
            model.loading = true
            model.fetchRecord()
        } else {
            model.renderContent()
        }
    }
}
