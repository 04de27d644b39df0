/*
 * Sets up process-wide state when the app starts, all in one ordered onCreate. It first stores the
 * shared context and preferences, then wires static hooks on helper objects. After that it
 * schedules background work on daemon threads and delayed main-thread posts. Later steps read
 * AiSettings.sp, so the preferences block must run before them.
 */
package com.synoria.capture

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.dispatch.AppServices
import app.activity2.DigestNotifier
import app.assist.state.CaptureLog
import app.capture.model.CacheInitializer
import app.filter.ServiceFactory
import app.form.AppSettings
import app.odoo.model.Formatter
import app.overlay.DelayedTask
import app.reminder.ReminderScheduler
import app.settings2.ActionMapper
import app.startup2.StartupTask
import app.ui.AppConfig
import app.util.AiSettings
import app.util.AppContextHolder
import app.util.Category
import app.util.LoadingFlags
import app.util.UrlHandler
import app.util.UrlRouter
import com.synoria.capture.service.OverlayService
import device.EdgeToEdgeLifecycleCallbacks
import outbox.HistoryStore
import java.util.function.Supplier

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Only filled when empty, so an earlier assignment is kept.
        if (AppContextHolder.context == null) {
            AppContextHolder.context = applicationContext
        }
        if (!AiSettings.initialized) {
            AiSettings.sp = applicationContext.getSharedPreferences("settings", MODE_PRIVATE)
            AiSettings.initialized = true
        }
        HistoryStore.init(filesDir)
        // A missing key counts as ready (default true).
        LoadingFlags.isReady = AiSettings.sp.getBoolean("composedNotes", true)
        CaptureLog.contextProvider = { this }
        Category.mapper = ActionMapper(22)
        Formatter.loaded = true
        AppSettings.init(this)
        // The pages and the capture launcher that Home, shortcuts and call cards open.
        UrlHandler.myDay = ServiceFactory(7)
        UrlHandler.leadQueue = ServiceFactory(6)
        AppConfig.planPage = ServiceFactory(8)
        AppConfig.todaySummary = Supplier(ServiceFactory(5))
        UrlHandler.recordOpener = UrlHandler.RecordOpener { ctx, url, _ -> UrlRouter.openUrl(ctx, url) }
        // Starts OverlayService as a foreground service if it isn't running, then sends the text
        // and type to showShared.
        UrlHandler.launcher = { ctx, type, text ->
            if (!OverlayService.isRunning()) ctx.startForegroundService(Intent(ctx, OverlayService::class.java))
            OverlayService.send { it.showShared(text, null, null, type) }
        }
        // If any of these three calls throws, the rest of the block is skipped and the exception
        // is dropped, so the steps after it still run.
        runCatching {
            AppServices.init(this)
            DigestNotifier.scheduleFromNow(this)
            ReminderScheduler.rescheduleAlarm(this)
        }
        // A daemon thread, so this work never keeps the process alive.
        Thread({ AppShortcuts.refreshDynamic(this) }, "oqc-shortcuts").apply {
            isDaemon = true
            start()
        }
        CacheInitializer.INSTANCE.initialize(this)
        // Runs DelayedTask 1.5 s after startup on the main thread; the StartupTask post below
        // follows at 3 s.
        Handler(Looper.getMainLooper()).postDelayed(DelayedTask(), 1500L)
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                StartupTask(this, 0).run()
            } catch (_: Throwable) {
            }
        }, 3000L)
        registerActivityLifecycleCallbacks(EdgeToEdgeLifecycleCallbacks())
        Thread({
            try {
                StartupTask(this, 1).run()
            } catch (_: Throwable) {
            }
        }, "oqc-warm").apply {
            isDaemon = true
            // One step below normal priority, so warm-up yields to UI work.
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }
}
