/*
 * Runs one of two lookups for a RecordPage, chosen by variant. Variant 0 returns the cached value,
 * or null if anything throws. Any other variant returns the Result from runCatching itself, so
 * callers must unwrap it.
 */
package app.ui

import app.dispatch.OdooHelper2
import app.odoo.sync.ContextManager
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// Variant 0 reads the cached record; any other variant loads the stage choices.
internal class HostCallCoroutine(
    private val variant: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    val params: RecordPage,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = when (variant) {
        0 -> runCatching {
            val cache = CacheManager.getRecordCache(params.host.context)
            val key = params.buildCacheKey()
            cache.load()
            cache.get(key)
        }.getOrNull()
        else -> runCatching {
            // The context is set up and made ready before the fetch. getOrThrow rethrows a failed
            // fetch into the outer runCatching, so the caller gets a failed Result.
            ContextManager.init(params.host.context)
            ContextManager.ensureReady()
            OdooHelper2.fetchStageChoices(params.scopedClient(), params.model, params.recordId).getOrThrow()
        }
    }
}
