package app.settings

import app.capture.model.ConnectionConfig
import app.capture.model.SessionManager

/** The capture settings: the saved connection's configuration. */
object CaptureSettings {
    fun current(): ConnectionConfig = SessionManager.getStore().getConnection()!!
}
