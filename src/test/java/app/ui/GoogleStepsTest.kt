package app.ui

import android.os.Looper
import app.capture.model.OdooModels
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** A capture saved with the task section's Google Task on adds the task to Google Tasks; its row is on the result card. */
@RunWith(RobolectricTestRunner::class)
class GoogleStepsTest {
    @Test
    fun aSaveWithGoogleTaskOnAddsTheTask() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val app = RuntimeEnvironment.getApplication()
        val odoo = OdooServer(0).apply { start() }
        val google = connectGoogle(app)
        connect(odoo)
        // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
        OdooSetting.saving(app, false)
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        try {
            val panel = service.get().panelOrNew()
            // The capture stops at LeadExtractor's blanked pattern (as in ShareIntentTest); its type is then picked.
            runCatching { panel.showMessage("Priya Shah wants the quote by Friday", "Mail") }
            panel.onChipClicked(OdooModels.findModel("contact"))
            val root = panel.root!!
            idleUntil { clickText(root, "Taking long? Use the simple form instead") }
            simpleField(root, "Name *").setText("Priya Shah")
            // The task section's Google Task: on, with its title.
            val tasks = panel.taskSection.googleTaskSection.odooAction
            tasks.switch.isChecked = true
            fieldUnder(tasks, "Task title")!!.setText("Send Priya the quote")
            assertTrue(clickText(root, "Save"))
            idleUntil { "Undo" in texts(root) }
            assertTrue(texts(root).toString(), "Google Tasks: Added to Google Tasks: \"Send Priya the quote\"" in texts(root))
            assertEquals(listOf("Send Priya the quote"), google.tasks("list1").map { it.getString("title") })
        } finally {
            service.destroy()
            google.stop()
            odoo.stop()
        }
    }
}
