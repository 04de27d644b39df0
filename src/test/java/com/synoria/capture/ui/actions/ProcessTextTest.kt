package com.synoria.capture.ui.actions

import android.content.Intent
import android.os.Looper
import android.view.WindowManagerGlobal
import app.ui.clickText
import app.ui.connect
import app.ui.texts
import app.ui.waitUntil
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import outbox.HistoryStore
import java.time.Duration
import javax.crypto.KeyGenerator

/** Job 4: text selected in another app ("Quick Capture" in its menu) shows the action sheet; "Find Records" searches Odoo for it. */
@RunWith(RobolectricTestRunner::class)
class ProcessTextTest {
    private val odoo = OdooServer(0).apply { start() }
    private var service: ServiceController<OverlayService>? = null

    @After fun stop() {
        service?.destroy()
        (OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        odoo.stop()
    }

    @Test
    fun selectedTextIsSearchedInOdoo() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        ShadowSettings.setCanDrawOverlays(true)
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        connect(odoo)
        val app = RuntimeEnvironment.getApplication()
        // The system's text selection menu sends PROCESS_TEXT to the activity the manifest names for it.
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "Kiran")
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(ActionSheetActivity::class.java.name, target.name)
        intent.setClassName(target.packageName, target.name)
        val activity = Robolectric.buildActivity(ActionSheetActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = texts(activity.window.decorView)
        assertTrue(sheet.toString(), sheet.contains("New lead") && sheet.contains("Find Records"))
        // The record types the stand-in offers are checked: the note goes once they are known.
        val checked = waitUntil(activity, 15) { t -> t.none { it.startsWith("Checking which record types") } }
        assertTrue(checked.toString(), checked.none { it.startsWith("Checking which record types") } && checked.contains("New lead"))

        assertTrue(clickText(activity.window.decorView, "Find Records"))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component?.className)
        service = Robolectric.buildService(OverlayService::class.java, started).create().startCommand(0, 1)
        var found = emptyList<String>()
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val wmg = WindowManagerGlobal.getInstance()
            found = wmg.viewRootNames.flatMap { texts(wmg.getRootView(it)) }
            if (found.any { it.contains(" found in Odoo.") }) break
            Thread.sleep(100)
        }
        // The result rows come spaced out by the app's own (blanked) text cleanup: compared without spaces.
        val rows = found.map { it.replace(" ", "") }
        assertTrue(found.toString(), found.any { it.contains(" found in Odoo.") } && rows.contains("KiranTraders"))
    }
}
