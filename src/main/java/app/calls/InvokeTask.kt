package app.calls

import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope

/** Runs [request] with the signed-in client (ScheduleActivityContinuation's refresh case); a failure comes back in the result. */
class InvokeTask(private val request: Function1<*, *>) : suspend (CoroutineScope) -> Result<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> = runCatching {
        (request as (Any?) -> Any?).invoke(SessionManager.client())
    }
}
