package app

import app.capture.model.OdooModels
import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * The startup's model catalog (kind 13): which record types the signed-in user may create in Odoo,
 * checked for the [enabled] type ids, or all types when null. A failure comes back in the result.
 */
class LoadTask(private val enabled: Set<String>?, private val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        runCatching { SessionManager.getStore().fetchCapabilities(ArrayList(OdooModels.allModels()), enabled) }
}
