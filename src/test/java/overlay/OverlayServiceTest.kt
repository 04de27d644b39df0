package overlay

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.bubble.BubbleController
import app.overlay.BubbleMode
import com.synoria.capture.ui.MainActivity
import com.synoria.capture.ui.StartCaptureActivity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import app.capture.model.FreshSession
import app.odoo.sync.ConfigStore
import app.odoo.sync.RailItemKind
import com.synoria.capture.service.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import outbox.HistoryStore
import javax.crypto.KeyGenerator
import java.io.File
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 1: the foreground service puts the side rail and "+" over other apps. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {

    @Test
    fun serviceShowsTheSideRail() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        FreshSession.bind()
        ShadowSettings.setCanDrawOverlays(true)
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val app = RuntimeEnvironment.getApplication()
        val before = windows()
        val controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val wmg = WindowManagerGlobal.getInstance()
        val roots = wmg.viewRootNames.map { wmg.getRootView(it) }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getCharSequence("android.title") == "Quick Capture is on" })
        // The side rail's handle and the "+" button are windows over other apps.
        assertTrue(roots.map { it.javaClass.name }.toString(), roots.any { it is SideRailView })
        assertTrue(roots.any { it.contentDescription?.contains("capture this screen") == true })

        // A capture panel is open when the user stops the service.
        controller.get().runDate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windows().size > roots.size)

        // The notification's Stop action ends the service, and its windows go with it.
        controller.withIntent(Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, windows())

        // Started again, it shows one bars watcher, not two.
        val again = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before.count { it is OverlayView } + 1, windows().count { it is OverlayView })
        again.destroy()
    }

    @Test
    fun theEdgeTabBringsOutThePlusThatCaptures() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        FreshSession.bind()
        ShadowSettings.setCanDrawOverlays(true)
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val app = RuntimeEnvironment.getApplication()
        // The app's own screen is in front: the "+" steps back to the edge tab.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BubbleMode.EDGE_TAB, BubbleController.edgeTab!!.bubbleView!!.mode)
        // A tap on the tab brings the "+" out; a tap on the "+" captures the screen, and with
        // nothing able to read it yet, asks Android for screen sharing.
        tap(BubbleController.edgeTab!!.bubbleView!!.view)
        assertEquals(BubbleMode.BUBBLE, BubbleController.edgeTab!!.bubbleView!!.mode)
        tap(BubbleController.edgeTab!!.bubbleView!!.view)
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.any { it.component?.className == StartCaptureActivity::class.java.name })
        controller.destroy()
    }

    @Test
    fun theSideRailsCaptureIconsAreKeptAcrossAReload() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "context").apply { mkdirs() }
        val icons = listOf(RailItemKind.SAVE, RailItemKind.OCR)
        ConfigStore(dir, { 0 }, { false }).updateSettings { it.copy(captureRailItems = icons) }
        // A new store reads the settings file again, as the next start does.
        assertEquals(icons, ConfigStore(dir, { 0 }, { false }).loadContextSettings().captureRailItems)
    }

    private fun tap(view: View) {
        val at = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 40, MotionEvent.ACTION_UP, 4f, 4f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wmg -> wmg.viewRootNames.map { wmg.getRootView(it) } }
}
