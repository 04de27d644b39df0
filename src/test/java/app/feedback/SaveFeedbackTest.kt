package app.feedback

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.capture.model.CapturePlan
import app.capture.model.FreshSession
import app.capture.model.OdooModels
import app.capture.model.SaveOptions
import app.capture.model.SourceInfo
import app.ui.texts
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 3: a capture saved from the form shows the check mark on its result card and asks for the save sound. */
@RunWith(RobolectricTestRunner::class)
class SaveFeedbackTest {
    private val odoo = OdooServer(0)

    private var service: ServiceController<OverlayService>? = null

    // The service is one per process: it goes, so later tests start without it.
    @After fun stop() { service?.destroy(); odoo.stop() }

    private fun marks(view: View): List<CheckmarkView> = when (view) {
        is CheckmarkView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { marks(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aCompleteSaveShowsTheCheckMarkAndPlaysTheSound() {
        // The app's start: App.onCreate's delayed startup work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        FreshSession.bind()
        odoo.start()
        val app = RuntimeEnvironment.getApplication()
        OdooSetting.pointAt(app, odoo)
        // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
        OdooSetting.saving(app, false)
        ShadowSettings.setCanDrawOverlays(true)
        SoundFeedback.soundPool = null
        // The phone's notification volume is up (the emulated phone starts at 0, i.e. silenced).
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        val service = this.service!!.get()
        val panel = service.panelOrNew()
        // The panel is open on a record (the blank form cannot be built here: DuplicateCheckPanel
        // casts DraftsPage's null session to FieldEnv for the lead's relational fields).
        service.openRecord(1, "crm.lead")
        val root = panel.root!!
        val loaded = System.currentTimeMillis() + 15_000
        while (!texts(root).any { it.contains("Kiran Traders: 500 units") } && System.currentTimeMillis() < loaded) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(Looper.getMainLooper()).idle()
        val plan = CapturePlan(
            planId = "u1save01",
            type = OdooModels.leadModel,
            values = mapOf("name" to "Warehouse racking enquiry", "contact_name" to "Ravi Menon"),
            source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin",
                originalText = "Need racking for the new warehouse.", manual = false),
            data = null,
            followUp = null,
            options = SaveOptions(logNote = false),
        )
        // The review's Save (PlanAction 1 / SaveReviewCoroutine with review off) saves this way.
        panel.saveDirect(plan)
        val until = System.currentTimeMillis() + 15_000
        while (!texts(root).contains("Undo") && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(texts(root).toString(), texts(root).contains("Undo"))
        val mark = marks(root).single()
        // The tick draws itself in over 220 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1f, mark.progress, 0.001f)
        // The save sound: the sound setting is on and the phone is not silenced, so the player is set up.
        val soundUntil = System.currentTimeMillis() + 5_000
        while (SoundFeedback.soundPool == null && System.currentTimeMillis() < soundUntil) Thread.sleep(20)
        assertNotNull(SoundFeedback.soundPool)
        // A complete save closes the panel after a moment, with a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("\u2713 Lead saved in Odoo", ShadowToast.getTextOfLatestToast())
        assertTrue(service.panel == null)
    }
}
