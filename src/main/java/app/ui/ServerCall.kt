package app.ui

import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * A read of the Odoo connection for the capture panel's startup: [kind] 3 the connection's state
 * (null when it cannot be read), 4 the signed-in user (a failure comes back in the result).
 */
internal class ServerCall(private val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        3 -> runCatching { SessionManager.getSettings() }.getOrNull()
        else -> runCatching { SessionManager.client().user() }
    }
}
