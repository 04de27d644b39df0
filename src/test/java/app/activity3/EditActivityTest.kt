package app.activity3

import app.capture.model.OdooClient
import app.ui.clickText
import app.ui.connect
import app.ui.fieldUnder
import app.ui.startMain
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Plan → an activity → Details → Edit: the form opens with the activity's values and its record, and saves the edited ones. */
@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        odoo.start()
        connect(odoo)
        // The activity (#1) is on lead #2, so its id is not its record's.
        client().execute("mail.activity", "write", JSONArray("[[1], {\"res_id\": 2}]"))
    }
    private fun client() = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY).apply { authenticate() }
    @After fun stop() { odoo.stop() }

    @Test
    fun editingWritesTheNewSummaryAndDateAndKeepsTheRest() {
        val main = startMain("shortcut_id" to "sc-plan")
        val root = main.window.decorView
        waitUntil(main, 10) { t -> "Details" in t }
        assertTrue(clickText(root, "Details"))
        waitUntil(main, 5) { t -> "Edit" in t }
        assertTrue(clickText(root, "Edit"))
        val form = waitUntil(main, 15) { t -> "Save" in t }
        assertTrue(form.toString(), "Asha Patel" in form && "Call" in form)
        assertEquals("Call back with price", fieldUnder(root, "Summary")!!.text.toString())
        assertEquals(LocalDate.now(java.time.ZoneId.of("Asia/Kolkata")).toString(), fieldUnder(root, "Due Date")!!.text.toString())
        // The form shows once ActivityLookup has read Odoo's default activity for lead #2; its related id is the lead's.
        assertEquals("2", fieldUnder(root, "Related Document ID")!!.text.toString())
        val day = LocalDate.now().plusDays(5).toString()
        fieldUnder(root, "Summary")!!.setText("Send the revised price")
        fieldUnder(root, "Due Date")!!.setText(day)
        assertTrue(clickText(root, "Save"))
        val said = waitUntil(main, 10) { t -> "Activity updated in Odoo." in t }
        assertTrue(said.toString(), "Activity updated in Odoo." in said && "Saving…" !in said && "Back" in said)
        val row = client().read("mail.activity", listOf(1), listOf("summary", "date_deadline", "user_id", "activity_type_id")).getJSONObject(0)
        assertEquals("Send the revised price $day 1 2", row.run { "${get("summary")} ${get("date_deadline")} ${getJSONArray("user_id")[0]} ${getJSONArray("activity_type_id")[0]}" })
        assertTrue(clickText(root, "Back"))
        // Plan reads its list again; the activity now falls under Planned.
        waitUntil(main, 10) { t -> "Planned 1" in t }
        assertTrue(clickText(root, "Planned 1"))
        val plan = waitUntil(main, 5) { t -> "Send the revised price" in t }
        assertTrue(plan.toString(), "Send the revised price" in plan)
    }
}
