package app.capture.model

import android.content.Context
import app.bubble.BubbleController
import app.company.CompanyRefresher
import app.settings2.CaptureHub
import app.util.AiSettings
import app.util.AppContextHolder
import com.synoria.capture.service.OverlayService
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
        // App.onCreate's own start threads read the singletons reset below: they finish first.
        Thread.getAllStackTraces().keys.filter { it.name == "oqc-shortcuts" || it.name == "oqc-warm" }.forEach { it.join(20_000) }
        AppContextHolder.context = app
        AppContainer.appContext = app
        AiSettings.sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        AiSettings.initialized = true
        // Under the lock getStore builds a store with, so a store a thread of an earlier test is building
        // cannot stay without its company service.
        synchronized(SessionManager) {
            SessionManager::class.java.getDeclaredField("store").apply { isAccessible = true }.set(SessionManager, null)
            CompanyRefresher.service = null
        }
        CompanyRefresher.cachedKey = null
        // The workspace (menu snapshot, a refresh still running for an earlier test) is built again on this App.
        CaptureHub.reset()
        // No screen of this App is in front yet (an earlier test's activity may have stayed resumed), and
        // an overlay service an earlier test left running, or actions sent while none ran, are not this test's.
        BubbleController.isForeground = false
        OverlayService.instance = null
        (OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }
}
