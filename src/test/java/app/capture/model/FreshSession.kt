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
import app.ui.CacheManager
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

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
        // So does the work they leave queued: the company read a new store starts, and the launcher shortcuts
        // published 1.5 s after it (CaptureHub's scheduler), which may start another. Beside the connect
        // below, they read the account key half saved, and an empty key is kept for a second.
        val publisher = CaptureHub.lazyStore.value as ScheduledExecutorService
        do {
            while (CompanyRefresher.refreshing.get()) Thread.sleep(10)
            publisher.schedule(Runnable {}, if (CaptureHub.initialized.get()) 1500L else 0L, TimeUnit.MILLISECONDS).get()
        } while (CompanyRefresher.refreshing.get() || CaptureHub.initialized.get())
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
        // The record copies are read again from this App's file, as a new process reads them.
        CacheManager.instance = null
        // The workspace (menu snapshot, a refresh still running for an earlier test) is built again on this App,
        // as the start thread built it.
        CaptureHub.reset()
        CaptureHub.init(app)
        // No screen of this App is in front yet (an earlier test's activity may have stayed resumed), and
        // an overlay service an earlier test left running, or actions sent while none ran, are not this test's.
        BubbleController.isForeground = false
        OverlayService.instance = null
        (OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }
}
