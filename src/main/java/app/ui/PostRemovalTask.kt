package app.ui

import app.dispatch.AppServices
import kotlinx.coroutines.CoroutineScope

/**
 * After a record left a list in Odoo (ScheduleActivityContinuation's refresh case): the signed-in
 * account's Today snapshot, which the widget draws, is fetched again.
 */
internal class PostRemovalTask : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val acct = AppServices.currentAccountKey()
        return if (acct.isNotEmpty()) AppServices.dayCounterStore.fetchFeed(acct, true) else null
    }
}
