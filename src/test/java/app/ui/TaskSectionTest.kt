package app.ui

import android.os.Looper
import app.capture.model.SessionManager
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/**
 * A task capture shows the task section; its follow-up and "Saved together" choices are saved with the task.
 * In the default background save the section's Google Task is still made.
 * A task's title is required, so a blank one is refused.
 */
@RunWith(RobolectricTestRunner::class)
class TaskSectionTest {
    private lateinit var odoo: OdooServer
    private lateinit var service: ServiceController<OverlayService>

    /** The Odoo stand-in, connected, and the capture sheet's service running. */
    @Before fun start() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        odoo = OdooServer(0).apply { start() }
        connect(odoo)
        ShadowSettings.setCanDrawOverlays(true)
        service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
    }

    @After fun stop() {
        service.destroy()
        odoo.stop()
    }

    @Test
    fun aTaskSavesWithItsFollowUpAndLogNote() {
        // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
        OdooSetting.saving(RuntimeEnvironment.getApplication(), false)
        // A "new Task" action item opens a blank manual capture of that type (LambdaDispatcher 18); it stops at
        // LeadExtractor's blanked pattern before the start pick, so the Task chip is tapped as the next step.
        val panel = openBlank(service.get(), "task")
        val root = panel.root!!
        idleUntil { clickText(root, "Taking long? Use the simple form instead") }
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("Follow-up", "Also:", "Google Task", "Saved together with the record")))
        simpleField(root, "Task title *").setText("Racking quote for Kiran")
        // The schedule row: its switch on, the activity form loads and takes a summary; the chatter option on.
        (panel.taskSection.calendarRow!!.card as app.ui3.ToggleSectionView).switch.performClick()
        idleUntil { fieldUnder(root, "Summary") != null }
        fieldUnder(root, "Summary")!!.setText("Call Kiran")
        assertTrue(clickText(root, "Log note in the record's chatter (source + screenshot)"))
        assertTrue(clickText(root, "Save"))
        idleUntil { "Undo" in texts(root) }
        assertEquals(listOf("Log note in the chatter", "Follow-up activity scheduled"), texts(root).filter { it == "Log note in the chatter" || it == "Follow-up activity scheduled" })
        val c = SessionManager.client()
        val task = c.searchRead("project.task", JSONArray().put(JSONArray().put("name").put("=").put("Racking quote for Kiran")), listOf("id")).getJSONObject(0).getInt("id")
        val acts = c.searchRead("mail.activity", JSONArray().put(JSONArray().put("res_id").put("=").put(task)), listOf("summary", "res_model"))
        assertEquals("Call Kiran", acts.getJSONObject(0).getString("summary"))
        val notes = c.searchRead("mail.message", JSONArray().put(JSONArray().put("res_id").put("=").put(task)).put(JSONArray().put("body").put("ilike").put("Record created from")), listOf("model"))
        assertEquals("project.task", notes.getJSONObject(0).getString("model"))
    }

    @Test
    fun aDefaultSaveMakesTheSectionsGoogleTask() {
        val app = RuntimeEnvironment.getApplication()
        val google = connectGoogle(app)
        try {
            // Settings → Saving at its default, "Close at once, send in the background" (the case above set the other).
            OdooSetting.saving(app, true)
            val panel = openBlank(service.get(), "task")
            val root = panel.root!!
            idleUntil { clickText(root, "Taking long? Use the simple form instead") }
            val title = "Recalibrate the pH probes at Vapi"
            simpleField(root, "Task title *").setText(title)
            // The task section's Google Task: on, with its title and due date.
            val tasks = panel.taskSection.googleTaskSection.odooAction
            tasks.switch.isChecked = true
            fieldUnder(tasks, "Task title")!!.setText(title)
            fieldUnder(tasks, "Due date (optional)")!!.setText("2026-12-23")
            assertTrue(clickText(root, "Save"))
            idleUntil { google.tasks("list1").isNotEmpty() }
            assertNull(service.get().panel)
            assertEquals(listOf(title to "2026-12-23T00:00:00.000Z"), google.tasks("list1").map { it.getString("title") to it.optString("due") })
            startOutboxJob()
            val named = JSONArray().put(JSONArray().put("name").put("=").put(title))
            idleUntil { SessionManager.client().searchRead("project.task", named, listOf("id")).length() == 1 }
            assertEquals(1, SessionManager.client().searchRead("project.task", named, listOf("id")).length())
        } finally {
            google.stop()
        }
    }

    @Test
    fun aBlankTaskTitleIsRefused() {
        OdooSetting.saving(RuntimeEnvironment.getApplication(), false)
        val panel = openBlank(service.get(), "task")
        val root = panel.root!!
        idleUntil { "Show all fields" in texts(root) }
        val tasks = { SessionManager.client().searchRead("project.task", JSONArray(), listOf("id")).length() }
        val before = tasks()
        assertTrue(clickText(root, "Save"))
        idleUntil { "Title is required." in texts(root) }
        assertTrue(texts(root).toString(), "Title is required." in texts(root))
        assertEquals(before, tasks())
    }
}
