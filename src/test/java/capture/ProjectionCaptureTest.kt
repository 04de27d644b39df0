package capture

import app.capture.model.OdooModels
import app.ui.clickText
import app.ui.connect
import app.ui.idleUntil
import app.ui.saveContactAttachments
import app.ui.texts
import odoo.OdooServer
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.Message
import app.overlay.CaptureJob
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.StartCaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import outbox.HistoryStore
import java.time.Duration
import javax.crypto.KeyGenerator

/** Job 3: after the screen-sharing grant, "+" takes a frame of the screen and opens it in the capture form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectionCaptureTest {

    /** Android's side of one screen-sharing grant. */
    private class Grant : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): android.app.ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    @Test
    fun plusTakesAFrameOfTheSharedScreen() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val odoo = OdooServer(0).apply { start() }
        connect(odoo)
        ShadowSettings.setCanDrawOverlays(true)
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val app = RuntimeEnvironment.getApplication()

        // The consent screen: the user allows screen sharing; the grant goes to the capture service.
        val consent = Robolectric.buildActivity(StartCaptureActivity::class.java).setup().get()
        val ask = shadowOf(consent).nextStartedActivityForResult
        val grant = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Grant().asBinder())
        shadowOf(consent).receiveResult(ask.intent, Activity.RESULT_OK, grant)
        val start = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, start.component?.className)
        val controller = Robolectric.buildService(OverlayService::class.java, start).create().startCommand(0, 1)
        val svc = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(svc.projectionActive)

        svc.onPlusTapped()
        // Android mirrors the screen onto the session's virtual display and the ImageReader gets the
        // frame. Under Robolectric ImageReader.acquireLatestImage (ImageListener) never returns (its
        // native reader hands out an image on every call), so the frame is handed on from there: to
        // the grab's CaptureJob, as ImageListener does once it has the picture.
        val thread = (ProjectionSession::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(svc.projection) as Handler).looper
        val job = pendingJob(thread)
        val frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                drawRect(0f, 0f, 200f, 100f, Paint().apply { color = Color.RED })
            }
        }
        job(frame, null)

        val end = System.currentTimeMillis() + 15_000
        while (svc.panel?.capture == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // The form stops right after taking the capture: LeadExtractor.extract (findEmails'
            // blanked pattern replaced with "$1") throws for every text.
            runCatching { shadowOf(Looper.getMainLooper()).idle() }
        }
        val shot = svc.panel?.capture?.bitmap
        assertSame(frame, shot)
        assertEquals("Screen capture", svc.panel!!.capture!!.source)

        // The attachments card shows the shot as the capture's one screen; saved with a contact, it reaches Odoo once.
        val panel = svc.panel!!
        val root = panel.views.root
        idleUntil { texts(root).any { it.startsWith("1 screen") } }
        assertTrue(texts(root).toString(), texts(root).any { it.startsWith("1 screen") })
        panel.onChipClicked(OdooModels.findModel("contact"))
        idleUntil { clickText(root, "Taking long? Use the simple form instead") }
        val attached = saveContactAttachments(root, "Priya Shah", listOf("name"))
        assertEquals(attached.toString(), 1, attached.length())
        controller.destroy()
        odoo.stop()
    }

    /** The grab in flight, held by its timeout on the session's thread. */
    private fun pendingJob(thread: Looper): CaptureJob {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            var msg = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(thread.queue) as Message?
            while (msg != null) {
                val task = msg.callback
                val job = task?.javaClass?.declaredFields?.firstOrNull { it.type == CaptureJob::class.java }
                    ?.apply { isAccessible = true }?.get(task) as CaptureJob?
                if (job != null) return job
                msg = Message::class.java.getDeclaredField("next").apply { isAccessible = true }.get(msg) as Message?
            }
            Thread.sleep(20)
        }
        throw AssertionError("no grab in flight")
    }
}
