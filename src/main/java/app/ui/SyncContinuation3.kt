/*
 * Suspend block that runs LoadRecordsTask on Dispatchers.Default and then, back on the caller's
 * context, always decrements pendingLoads. If the view is detached or the key has changed, it
 * clears the queued work and stops. Otherwise it binds the item only when the generation still
 * matches, an item came back and the manager is not locked, and it refreshes in either case.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ItemModel

/**
 * Loads records in the background and binds them if the request is still the current one.
 */
class SyncContinuation3(

    val manager: ContextManager,

    val key: String,

    val generation: Int,

    val model: String,

    val query: String,

    val filter: String,

    val order: String,

    val fields: String,

    val force: Boolean

) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        val item = withContext(
            Dispatchers.Default,
            LoadRecordsTask(
                manager,
                model,
                query,
                filter,
                order,
                fields,
                force
            )
        ) as ItemModel?

        manager.pendingLoads--

        if (manager.attachedView == null || key != manager.currentKey) {
            manager.queued.clear()
            return
        }

        if (generation == manager.loadGeneration && item != null && !manager.locked) {
            manager.bind(item, true)
        }

        manager.refresh()
    }

}
