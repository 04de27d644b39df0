package app.activity3

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.capture.model.OdooClient
import app.ui.clickText
import app.ui.connect
import app.ui.startMain
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneOffset

/** Plan's activity cards: "Reschedule" moves the due date in Odoo; "Done & schedule next" closes it there; "+" schedules a new one; a task card writes its task. */
@RunWith(RobolectricTestRunner::class)
class RescheduleActivityTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        odoo.start()
        connect(odoo)
    }
    @After fun stop() { odoo.stop() }

    @Test
    fun rescheduleWritesTheNewDueDate() {
        val root = openPlanCard()
        assertTrue(clickText(card(root), "Reschedule"))
        val day = LocalDate.now(ZoneOffset.UTC).plusDays(10)
        val field = waitFor(root) { v -> edits(v).firstOrNull { it.hint?.toString() == "YYYY-MM-DD" } }
        field.setText(day.toString())
        assertTrue(clickText(root, "Save date"))
        val odooClient = client()
        var due = ""
        for (i in 0 until 100) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            due = odooClient.read("mail.activity", listOf(1), listOf("date_deadline")).getJSONObject(0).getString("date_deadline")
            if (due == day.toString()) break
            Thread.sleep(50)
        }
        assertEquals(day.toString(), due)
        // The note shows on Plan, which stays open.
        val moved = "Moved to " + day.format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.ENGLISH)) + "."
        assertTrue(moved in waitUntil(main, 5) { t -> moved in t })
        assertTrue(!main.isFinishing && shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null)
    }

    @Test
    fun doneAndScheduleNextClosesTheActivity() {
        val root = openPlanCard()
        // The card's own Done (the list also has a "Done" group heading).
        assertTrue(clickText(card(root), "Done"))
        waitFor(root) { v -> app.ui.findText(v, "Done & schedule next") }
        assertTrue(clickText(root, "Done & schedule next"))
        val odooClient = client()
        // The note shows on Plan, which stays open.
        val said = waitUntil(main, 10) { t -> "Marked done. The next activity is scheduled." in t }
        assertTrue(said.toString(), "Marked done. The next activity is scheduled." in said)
        assertTrue(!main.isFinishing && shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null)
        assertEquals(0, (odooClient.call("mail.activity", "search_count", JSONArray().put(JSONArray())) as Number).toInt())
        val notes = odooClient.call("mail.message", "search_count",
            JSONArray().put(JSONArray().put(JSONArray().put("body").put("ilike").put("Activity done: Call back with price")))) as Number
        assertEquals(1, notes.toInt())
    }

    @Test
    fun reassignAndDeleteKeepPlanOpenWithTheirNote() {
        val odooClient = client()
        for (s in listOf("Send the brochure", "Ask for the PO")) odooClient.create("mail.activity", org.json.JSONObject().put("summary", s)
            .put("user_id", 1).put("res_model_id", 3).put("res_id", 2).put("date_deadline", LocalDate.now(java.time.ZoneId.of("Asia/Kolkata")).toString()))
        val root = openPlanCard()
        // Details → Reassign → "Ravi" → Ravi Shah.
        openDetails(root, "Call back with price", "Reassign")
        waitFor(root) { v -> edits(v).firstOrNull { it.hint?.toString() == "Search a user…" } }.setText("Ravi")
        waitFor(root) { v -> app.ui.findText(v, "Ravi Shah") }
        assertTrue(clickText(root, "Ravi Shah"))
        planSays("Assigned to Ravi Shah.")
        assertEquals(2, odooClient.read("mail.activity", listOf(1), listOf("user_id")).getJSONObject(0).getJSONArray("user_id").getInt(0))
        // Details → Delete → Delete: the activity is gone; then the same with the stand-in stopped.
        val delete = { summary: String, note: String -> openDetails(root, summary, "Delete"); assertTrue(clickText(card(root, summary), "Delete")); planSays(note) }
        delete("Send the brochure", "Activity deleted.")
        assertTrue("Send the brochure" !in odooClient.searchRead("mail.activity", JSONArray(), listOf("summary"), 0).toString())
        odoo.stop()
        delete("Ask for the PO", "Odoo is not reachable. Check your internet connection.")
    }

    @Test
    fun aNewFollowUpIsScheduledOnThePickedLead() {
        val activity = startMain("shortcut_id" to "sc-plan")
        val root = activity.window.decorView
        waitUntil(activity, 10) { t -> "Reschedule" in t }
        assertTrue(clickDescribed(root, "Add an activity, meeting or task"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(clickText(root, "Follow-up"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The record picker searches what is typed.
        edits(root).first().setText("Kiran")
        val found = waitUntil(activity, 15) { t -> t.any { it.startsWith("Kiran Traders: 500 units") } }
        // The result row (its name over its details) is tapped.
        var row: View? = textContaining(root, "Kiran Traders: 500 units")
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        assertTrue(found.toString(), row?.performClick() == true)
        // The form view's footer buttons (Odoo's "Schedule" saves the new activity).
        val texts = waitUntil(activity, 15) { t -> "Schedule" in t }
        assertTrue(texts.toString(), "Schedule" in texts && "Mark as Done" in texts)
        // The new activity's defaults: Odoo's default type, the signed-in user, the picked lead.
        assertTrue(clickText(root, "Show all fields"))
        val all = waitUntil(activity, 5) { t -> "Related Document ID" in t }
        for ((label, value) in listOf("Activity Type" to "Email", "Assigned to" to "Asha Patel", "Related Document ID" to "1", "Document Model" to "crm.lead"))
            assertEquals(all.toString(), value, all[all.indexOf(label) + 1])
        app.ui.fieldUnder(root, "Summary")!!.setText("Send Meera the revised quote")
        // An empty due date is the form's own refusal: no save starts.
        app.ui.fieldUnder(root, "Due Date")!!.setText("")
        assertTrue(clickText(root, "Schedule"))
        val refused = waitUntil(activity, 2) { t -> "Due Date is required." in t }
        assertTrue(refused.toString(), "Due Date is required." in refused && "Saving…" !in refused)
        val due = LocalDate.now(ZoneOffset.UTC).plusDays(4).toString()
        app.ui.fieldUnder(root, "Due Date")!!.setText(due)
        assertTrue(clickText(root, "Schedule"))
        val odooClient = client()
        val domain = JSONArray().put(JSONArray().put("summary").put("=").put("Send Meera the revised quote"))
        var saved = JSONArray()
        for (i in 0 until 100) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            saved = odooClient.searchRead("mail.activity", domain, listOf("res_model", "res_id", "date_deadline", "activity_type_id", "user_id"), 0)
            if (saved.length() > 0) break
            Thread.sleep(50)
        }
        assertEquals("crm.lead 1 $due Email 1", saved.optJSONObject(0)?.let { "${it["res_model"]} ${it["res_id"]} ${it["date_deadline"]} ${it.getJSONArray("activity_type_id")[1]} ${it.getJSONArray("user_id")[0]}" })
        val after = waitUntil(activity, 5) { t -> "Activity scheduled in Odoo (#2)." in t }
        assertTrue(after.toString(), "Activity scheduled in Odoo (#2)." in after && "Saving…" !in after)
        // Back on Plan, the new activity is listed.
        assertTrue(clickText(root, "Back"))
        waitUntil(activity, 10) { t -> "Planned" in t }
        assertTrue(clickText(root, "Planned"))
        val plan = waitUntil(activity, 10) { t -> t.any { "Send Meera the revised quote" in it } }
        assertTrue(plan.toString(), plan.any { "Send Meera the revised quote" in it })
    }

    @Test
    fun aTaskCardWritesItsTaskAndSaysSo() {
        main = startMain("shortcut_id" to "sc-plan")
        val root = main.window.decorView
        waitUntil(main, 10) { t -> "Tasks (1)" in t }
        assertTrue(clickText(root, "Tasks (1)"))
        val odooClient = client()
        val task = { odooClient.read("project.task", listOf(1), listOf("priority", "date_deadline", "stage_id", "state")).getJSONObject(0) }
        val click = { label: String -> assertTrue(clickText(waitFor(root) { v -> v.takeIf { app.ui.findText(v, label) != null } }, label)) }
        // The star, then Deadline → Tomorrow, Deadline → Remove deadline, Details → a stage, Done.
        click("\u2606")
        waitFor(root) { v -> app.ui.findText(v, "\u2605") }
        assertEquals("1", task().getString("priority"))
        click("Deadline"); click("Tomorrow")
        val set = waitUntil(main, 10) { t -> t.any { it.startsWith("Deadline set to ") } }.first { it.startsWith("Deadline set to ") }
        assertEquals(set, "Deadline set to " + task().getString("date_deadline") + ".")
        click("Deadline"); click("Remove deadline")
        planSays("Deadline removed.")
        assertEquals(false, task().get("date_deadline"))
        click("Details")
        waitFor(root) { v -> app.ui.findText(v, "Mount the panel · To Do") }
        click("In Progress")
        planSays("Moved to In Progress.")
        assertEquals(2, task().getJSONArray("stage_id").getInt(0))
        click("Done")
        planSays("Task marked done.")
        // Closed by its state, or by the project's closing stage while the server's version is unread.
        val done = task()
        assertTrue(done.toString(), done.getString("state") == "1_done" || done.getJSONArray("stage_id").getString(1) == "Done")
    }

    private fun clickDescribed(view: View, description: String): Boolean = when {
        view.contentDescription?.toString() == description -> { view.performClick(); true }
        view is ViewGroup -> (0 until view.childCount).any { clickDescribed(view.getChildAt(it), description) }
        else -> false
    }

    private lateinit var main: android.app.Activity

    /** Opens Plan from its launcher shortcut and waits for the seeded activity's card. */
    private fun openPlanCard(): View {
        val activity = startMain("shortcut_id" to "sc-plan").also { main = it }
        val texts = waitUntil(activity, 10) { t -> t.any { it.contains("Call back with price") } && "Reschedule" in t }
        assertTrue(texts.toString(), "Reschedule" in texts)
        return activity.window.decorView
    }

    /** Opens the card's Details of [summary], then its [button]. */
    private fun openDetails(root: View, summary: String, button: String) {
        assertTrue(clickText(waitFor(root) { v -> textContaining(v, summary)?.let { card(v, summary) } }, "Details"))
        assertTrue(clickText(waitFor(root) { v -> card(v, summary).takeIf { app.ui.findText(it, button) != null } }, button))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The note shows in Plan's banner, and Plan stays open. */
    private fun planSays(note: String) {
        val texts = waitUntil(main, 10) { t -> note in t }
        assertTrue(texts.toString(), note in texts && !main.isFinishing && shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null)
    }

    /** The activity's card: the nearest view around its summary that holds the card's buttons. */
    private fun card(root: View, summary: String = "Call back with price"): View {
        var view: View? = textContaining(root, summary)
        while (view != null && app.ui.findText(view, "Reschedule") == null) view = view.parent as? View
        return view ?: throw AssertionError(app.ui.texts(root).toString())
    }

    private fun textContaining(view: View, part: String): View? = when {
        view is android.widget.TextView && view.text.toString().contains(part) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textContaining(view.getChildAt(it), part) }
        else -> null
    }

    private fun client() = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY).apply { authenticate() }

    private fun <T> waitFor(root: View, find: (View) -> T?): T {
        for (i in 0 until 100) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            find(root)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError(app.ui.texts(root).toString())
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> if (view.isShown) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
