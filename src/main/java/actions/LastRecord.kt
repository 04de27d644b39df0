package actions

import app.capture.model.AccessResult
import app.capture.model.OdooModels
import app.capture.model.SessionManager

/** The record types the signed-in user may create, as the action sheet offers its actions by. */
object LastRecord {
    /** The connection manager's (cached) read; null when it cannot be read. */
    fun get(): AccessResult? =
        runCatching { SessionManager.getStore().fetchCapabilities(ArrayList(OdooModels.allModels())) }.getOrNull()
}
