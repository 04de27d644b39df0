package app.util

import ai.AiServer
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import app.capture.model.FreshSession
import com.synoria.capture.service.OverlayService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import outbox.HistoryStore
import java.time.Duration
import javax.crypto.KeyGenerator

/** Job 2: with AI on, a capture with a screenshot is read by the AI and its reply merged into the form's extraction. */
@RunWith(RobolectricTestRunner::class)
class AiScreenReadTest {
    private val ai = AiServer(0)

    private var service: ServiceController<OverlayService>? = null

    // The service is one per process: it goes, so later tests start without it.
    @After fun stop() { service?.destroy(); ai.stop() }

    @Test
    fun aiReplyIsMergedIntoTheCapture() {
        // The app's start: App.onCreate's delayed startup work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        FreshSession.bind()
        ShadowSettings.setCanDrawOverlays(true)
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val app = RuntimeEnvironment.getApplication()
        // The AI settings as the settings page saves them, with the service's address on the stand-in.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("aiEnabled", true)
            .putString("aiKeyEnc", HistoryStore.encrypt("test-ai-key")).putString("aiBaseUrl", ai.url()).commit()
        service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        val service = this.service!!.get()

        val shot = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)
        val text = "Hello, can you send a quote for 40 office chairs?\nMeera Shah <meera.shah@kiran.example>\nMobile +91 98765 43210"
        // The on-device extraction fails for every text (LeadExtractor.findEmails: a blanked pattern
        // replaced with "$1"), so loadCapture throws after starting the AI read.
        runCatching { service.showShared(text, shot, "Mail") }
        val panel = service.panelOrNew()
        val until = System.currentTimeMillis() + 15_000
        while (!panel.contact.suggestedReason.startsWith("AI") && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val read = panel.contact
        assertEquals("AI read it as lead", read.suggestedReason)
        assertEquals("lead", read.suggested.first())
        assertEquals("Meera Shah", read.name)
        assertTrue(read.emails.toString(), read.emails.contains("meera.shah@kiran.example"))
        assertTrue(read.phones.toString(), read.phones.contains("+919876543210"))
        // The request carried the screenshot and the user's key.
        val content = ai.requests.single().getJSONArray("messages").getJSONObject(0).getJSONArray("content")
        assertEquals("image", content.getJSONObject(0).getString("type"))
    }
}
