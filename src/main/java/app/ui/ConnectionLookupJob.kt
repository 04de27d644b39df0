/*
 * A suspend block for a coroutine builder whose kind picks the load. Kind 0 loads the page's
 * activities for its connection key and gives the list or null. Any other kind loads the sales
 * team overview and gives a Result.
 */
package app.ui

import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope
import app.calls.SalesTeamService

class ConnectionLookupJob(
    val owner: MyDayPage,
    val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return if (kind == 0) {
            // Failures are reported as null here.
            runCatching {
                owner.repo.loadActivities({ SessionManager.client() }, owner.connKey(), owner.prefs, false)
            }.getOrNull()
        } else {
            // Failures are handed back inside the Result.
            runCatching {
                SalesTeamService(owner.host.client).loadTeamOverview()
            }
        }
    }
}
