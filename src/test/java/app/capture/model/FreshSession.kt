package app.capture.model

import android.content.Context
import app.company.CompanyRefresher
import app.settings2.CaptureHub
import app.util.AiSettings
import app.util.AppContextHolder
import org.robolectric.RuntimeEnvironment
import outbox.AppContainer

/**
 * Robolectric gives every test a new App but keeps the process-wide singletons of the tests before
 * it (on a phone they live as long as the process): they are bound to this test's App again here, so
 * the connection manager is built anew from this test's saved connection.
 */
object FreshSession {
    fun bind() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.context = app
        AppContainer.appContext = app
        AiSettings.sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        AiSettings.initialized = true
        SessionManager::class.java.getDeclaredField("store").apply { isAccessible = true }.set(SessionManager, null)
        CompanyRefresher.service = null
        CompanyRefresher.cachedKey = null
        // The workspace (menu snapshot, a refresh still running for an earlier test) is built again on this App.
        CaptureHub.reset()
    }
}
