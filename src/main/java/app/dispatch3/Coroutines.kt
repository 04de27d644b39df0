package app.dispatch3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Starts and stops coroutines for callers that pass the default-argument mask of launch.
 */
object Coroutines {
    /**
     * Starts block in scope. Bit 1 of defaults means no context was given, so the scope's own
     * context alone is used.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job {
        val extra = if (defaults and 1 != 0 || context == null) EmptyCoroutineContext else context
        return scope.launch(extra, block = block)
    }

    @JvmStatic
    suspend fun delay(timeMillis: Long) = kotlinx.coroutines.delay(timeMillis)

    @JvmStatic
    fun cancel(job: Job) = job.cancel()
}
