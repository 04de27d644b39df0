package app.calls

import app.activity3.ActivityRepository
import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/**
 * Runs a Today row's change [action] on the signed-in client's activities for [day]; its outcome, or
 * the failure, comes back in the result.
 */
@Suppress("UNCHECKED_CAST")
internal class PlanItemTask(private val action: Function2<*, *, *>, private val day: LocalDate) :
    suspend (CoroutineScope) -> Result<PlanItemOutcome> {
    override suspend fun invoke(scope: CoroutineScope): Result<PlanItemOutcome> = runCatching {
        (action as (ActivityRepository, LocalDate) -> PlanItemOutcome)(ActivityRepository(SessionManager.client()), day)
    }
}
