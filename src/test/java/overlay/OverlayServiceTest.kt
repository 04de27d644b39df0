package overlay

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import app.capture.model.FreshSession
import com.synoria.capture.service.OverlayService
import org.junit.Assert.assertTrue
import org.junit.Test
import outbox.HistoryStore
import javax.crypto.KeyGenerator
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
        val controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val wmg = WindowManagerGlobal.getInstance()
        val roots = wmg.viewRootNames.map { wmg.getRootView(it) }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getCharSequence("android.title") == "Quick Capture is on" })
        // The side rail's handle and the "+" button are windows over other apps.
        assertTrue(roots.map { it.javaClass.name }.toString(), roots.any { it is SideRailView })
        assertTrue(roots.any { it.contentDescription?.contains("capture this screen") == true })

        // The notification's Stop action ends the service.
        controller.withIntent(Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }
}
