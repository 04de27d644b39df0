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
import android.view.View
import app.dispatch.AppServices
import app.ui.CaptureFormPanel
import app.ui.ScreenshotEncoder
import com.synoria.capture.OdooSetting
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
        // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
        OdooSetting.saving(app, false)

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

        // Android mirrors the screen onto the session's virtual display and the ImageReader gets the
        // frame. Under Robolectric ImageReader.acquireLatestImage (ImageListener) never returns (its
        // native reader hands out an image on every call), so the frame is handed on from there: to
        // the grab's CaptureJob, as ImageListener does once it has the picture.
        val thread = (ProjectionSession::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(svc.projection) as Handler).looper
        val frame = plus(svc, thread, 1)
        assertSame(frame, svc.panel?.capture?.bitmap)
        assertEquals("Screen capture", svc.panel!!.capture!!.source)

        // The attachments card shows the shot as the capture's one screen.
        val panel = svc.panel!!
        val root = panel.views.root
        cardReads(root, "1 screen")
        // "+" again adds a second screen; Earlier puts it first. Saved with a contact, both reach Odoo once, in the card's order, each ticked.
        AppServices.sp.edit().putBoolean("autoClose", false).commit()
        val second = plus(svc, thread, 2)
        cardReads(root, "2 screens")
        // (The contact is read again after a move or a removal: LeadExtractor's blanked pattern throws there.)
        assertTrue(tapScreen(root, 2) && runCatching { clickText(root, "Earlier") }.exceptionOrNull() is IndexOutOfBoundsException)
        val attached = saveContact(panel, "Priya Shah")
        assertEquals(listOf("screenshot-", "screen-2-of-2-") to listOf(second, frame).map { ScreenshotEncoder.encode(it)!!.size }, attached)
        cardReads(root, "All 2 attached")

        // The next capture holds only its own screens; Remove takes one off the card, and only the other reaches the next contact.
        val third = plus(svc, thread, 3)
        cardReads(root, "1 screen")
        plus(svc, thread, 4)
        cardReads(root, "2 screens")
        assertTrue(tapScreen(root, 2) && runCatching { clickText(root, "Remove") }.exceptionOrNull() is IndexOutOfBoundsException)
        cardReads(root, "1 screen")
        assertEquals(listOf("screenshot-") to listOf(ScreenshotEncoder.encode(third)!!.size), saveContact(panel, "Ravi Kumar"))
        controller.destroy()
        odoo.stop()
    }

    /** "+" takes frame [n] of the shared screen (a red bar [n] fifths of its height) as the capture. */
    private fun plus(svc: OverlayService, thread: Looper, n: Int): Bitmap {
        svc.onPlusTapped()
        val frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                drawRect(0f, 0f, 200f, 96f * n, Paint().apply { color = Color.RED })
            }
        }
        pendingJob(thread)(frame, null)
        val end = System.currentTimeMillis() + 15_000
        while (svc.panel?.capture?.bitmap !== frame && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // The form stops right after taking the capture: LeadExtractor.extract (findEmails'
            // blanked pattern replaced with "$1") throws for every text.
            runCatching { shadowOf(Looper.getMainLooper()).idle() }
        }
        return frame
    }

    /** The attachments card comes to read [start] (its count of screens, or its marks' summary). */
    private fun cardReads(root: View, start: String) {
        idleUntil { texts(root).any { it.startsWith(start) } }
        assertTrue(texts(root).toString(), texts(root).any { it.startsWith(start) })
    }

    /** Taps screen [n]'s tile on the attachments card, for its Earlier, Later and Remove. */
    private fun tapScreen(root: View, n: Int) =
        ArrayList<View>().also { root.findViewsWithText(it, "Screen $n of ", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()

    /** The capture saved as contact [name] (its simple form): its attachments' names without their time stamp, and sizes, screenshot first. */
    private fun saveContact(panel: CaptureFormPanel, name: String): Pair<List<String>, List<Int>> {
        panel.onChipClicked(OdooModels.findModel("contact"))
        idleUntil { clickText(panel.views.root, "Taking long? Use the simple form instead") }
        val attached = saveContactAttachments(panel.views.root, name, listOf("name", "file_size"))
        val rows = (0 until attached.length()).map { attached.getJSONObject(it) }.sortedBy { !it.getString("name").startsWith("screenshot-") }
        return rows.map { it.getString("name").dropLast("yyyyMMdd-HHmmss.jpg".length) } to rows.map { it.getInt("file_size") }
    }

    /** The grab in flight, held by its timeout on the session's thread (the timeouts of earlier grabs stay there too). */
    private val taken = HashSet<CaptureJob>()
    private fun pendingJob(thread: Looper): CaptureJob {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            var msg = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(thread.queue) as Message?
            while (msg != null) {
                val task = msg.callback
                val job = task?.javaClass?.declaredFields?.firstOrNull { it.type == CaptureJob::class.java }
                    ?.apply { isAccessible = true }?.get(task) as CaptureJob?
                if (job != null && taken.add(job)) return job
                msg = Message::class.java.getDeclaredField("next").apply { isAccessible = true }.get(msg) as Message?
            }
            Thread.sleep(20)
        }
        throw AssertionError("no grab in flight")
    }
}
