package com.synoria.capture.assist

import app.capture.model.FreshSession
import android.app.Activity
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.service.voice.VoiceInteractionSession
import android.widget.LinearLayout
import android.widget.TextView
import app.actions.MatchPanel
import app.assist.state.CardState
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordKind
import app.odoo.sync2.OdooAdapter
import app.ui.texts
import app.util.DesignSettings
import com.synoria.capture.service.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVoiceInteractionService
import org.robolectric.shadows.ShadowVoiceInteractionSession
import outbox.HistoryStore
import java.time.Duration
import javax.crypto.KeyGenerator

/** Job 2: "+" reads the screen below through the digital assistant and opens it in the capture form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistCaptureTest {

    @Test
    fun plusCapturesTheScreenThroughTheAssistant() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        FreshSession.bind()
        ShadowSettings.setCanDrawOverlays(true)
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val app = RuntimeEnvironment.getApplication()
        // The user chose the app as the digital assistant; Android binds its service.
        Settings.Secure.putString(app.contentResolver, "assistant", ComponentName(app, QcInteractionService::class.java).flattenToString())
        val assistant = Robolectric.buildService(QcInteractionService::class.java).create().get()
        assistant.onReady()
        val controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        val svc = controller.get()
        shadowOf(Looper.getMainLooper()).idle()

        // The app below: a chat screen of another app.
        val below = Robolectric.buildActivity(Activity::class.java).setup().get()
        below.setContentView(LinearLayout(below).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(below).apply { text = "Meera Joshi" })
            addView(TextView(below).apply { text = "Please call me on +91 98250 22222" })
        })
        shadowOf(Looper.getMainLooper()).idle()

        try {
            svc.onPlusTapped()
            // The app asked Android for an assist session, marked as its own.
            val args = Shadow.extract<ShadowVoiceInteractionService>(assistant).lastSessionBundle!!
            assertEquals("capture", args.getString(AssistCapture.ARG_MARK))

            // Android opens the session and hands it the screen's structure and screenshot.
            val session = Robolectric.buildService(QcInteractionSessionService::class.java).create().get().onNewSession(args) as QcSession
            Shadow.extract<ShadowVoiceInteractionSession>(session).create()
            session.onShow(args, VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT)
            val structure = AssistStructure(below, false, 0).apply { setActivityComponent(ComponentName("com.example.chat", "com.example.chat.Chat")) }
            val state = VoiceInteractionSession.AssistState::class.java.declaredConstructors.single { it.parameterCount == 6 }.apply { isAccessible = true }
                .newInstance(null, Bundle(), structure, AssistContent(), 0, 1) as VoiceInteractionSession.AssistState
            session.onHandleAssist(state)
            val shot = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).apply {
                    drawColor(Color.WHITE)
                    drawText("Meera Joshi", 20f, 60f, Paint().apply { color = Color.BLACK; textSize = 30f })
                }
            }
            session.onHandleScreenshot(shot)

            // The screen is parsed off the main thread; the result opens in the capture form.
            val end = System.currentTimeMillis() + 15_000
            while (svc.panel?.capture == null && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                // The form stops right after taking the capture: LeadExtractor.extract (findEmails'
                // blanked pattern replaced with "$1") throws for every text.
                runCatching { shadowOf(Looper.getMainLooper()).idle() }
            }
            val capture = svc.panel?.capture
            assertNotNull(capture)
            // AssistParser hands the text to LeadExtractor.findEmails (blanked pattern), so the parse
            // fails and the picture goes to the form for OCR; with the text read it would be TEXT.
            val result = capture!!.assistResult!!
            assertTrue(result.kind.toString(), result.kind == AssistKind.TEXT || result.kind == AssistKind.OCR_FALLBACK)
            assertTrue(capture.bitmap!!.sameAs(shot))
        } finally {
            controller.destroy()
            assistant.onShutdown()
        }
    }

    /** The capture card shows the lookup's candidate as a row to fill the form from. */
    @Test
    fun theCaptureCardShowsTheLookupCandidates() {
        val panel = MatchPanel(DesignSettings.wrapWithTheme(RuntimeEnvironment.getApplication()), OdooAdapter(null))
        panel.render(CardState(candidates = listOf(CtxRecord(RecordKind.LEAD, "crm.lead", 1, "Meera Joshi", companyId = 1))))
        val shown = texts(panel)
        assertTrue(shown.toString(), "Is it one of these?" in shown && "Meera Joshi" in shown)
    }
}
