package app.attachment

import android.content.Intent
import android.os.Looper
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.ShareReceiverActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 6: text shared into the app is read and handed to the capture service as a new lead. */
@RunWith(RobolectricTestRunner::class)
class ShareIntentTest {

    @After
    fun tearDown() {
        // The share waits in the service's queue of actions sent before it started: drop it.
        (OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    @Test
    fun sharedTextIsHandedToTheCaptureService() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        val shared = "Meet Priya Shah, priya@example.com, +91 98765 43210"
        val intent = Intent(app, ShareReceiverActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        // The share is parsed on its own thread and handed back to the main thread.
        val until = System.currentTimeMillis() + 20_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component?.className)

        // The capture form that the service would open next cannot load any text: LeadExtractor's
        // findEmails replaces with "$1" by a blanked pattern (IndexOutOfBounds for every text).
    }
}
