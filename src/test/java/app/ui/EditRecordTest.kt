package app.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.capture.model.OdooClient
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 4: screen=edit loads the record's Odoo form, and "Save changes" writes the edited value to Odoo. */
@RunWith(RobolectricTestRunner::class)
class EditRecordTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    /** Connected, MainActivity opens the edit screen of record [id] of the record type [model]. */
    private fun openEdit(id: Int, model: String, title: String): MainActivity {
        connect(odoo)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("screen", "edit").putExtra("edit_id", id).putExtra("edit_model", model).putExtra("edit_title", title)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun editScreenSavesTheChangedFieldInOdoo() {
        val activity = openEdit(2, "lead", "Export enquiry")
        val root = activity.window.decorView
        val loaded = waitUntil(activity, 20) { edits(root).any { it.text.toString() == "Export enquiry" } }
        // Odoo's own form of the lead (its view read with get_views), filled with the record's values.
        assertTrue(loaded.toString(), loaded.containsAll(listOf("Company Name", "Globex", "Save changes")))
        val name = edits(root).first { it.text.toString() == "Export enquiry" }
        name.setText("Export enquiry: 40 units")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(root, "Save changes"))
        val after = waitUntil(activity, 20) { t -> t.any { it.startsWith("Saved in Odoo") } }
        assertTrue(after.toString(), after.any { it.startsWith("Saved in Odoo") })
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        client.authenticate()
        val row = client.read("crm.lead", listOf(2), listOf("name")).getJSONObject(0)
        assertEquals("Export enquiry: 40 units", row.getString("name"))
    }

    /** An e-mail that is no address gets the app's own check on leaving the field, and is not saved. */
    @Test
    fun editScreenRefusesAnInvalidEmail() {
        val activity = openEdit(5, "contact", "Kiran Traders")
        val root = activity.window.decorView
        waitUntil(activity, 20) { fieldUnder(root, "Email") != null }
        val email = fieldUnder(root, "Email")!!
        email.requestFocus()
        email.setText("tanvi at saffronlooms")
        fieldUnder(root, "Phone")!!.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root).toString(), texts(root).any { it.contains("valid e-mail") })
        assertTrue(clickText(root, "Save changes"))
        val after = waitUntil(activity, 5) { t -> t.any { it.startsWith("Saved in Odoo") } }
        assertTrue(after.toString(), after.none { it.startsWith("Saved in Odoo") })
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        client.authenticate()
        assertEquals("sales@kiran.example", client.read("res.partner", listOf(5), listOf("email")).getJSONObject(0).getString("email"))
    }

    /** Once loaded, the title is the record's name; Archive archives it in Odoo, then Restore brings it back. */
    @Test
    fun archiveAndRestoreFollowTheRecord() {
        val activity = openEdit(2, "lead", "")
        val root = activity.window.decorView
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY).apply { authenticate() }
        val active = { client.read("crm.lead", listOf(2), listOf("active")).getJSONObject(0).getBoolean("active") }
        val loaded = waitUntil(activity, 20) { t -> "Archive" in t }
        assertTrue(loaded.toString(), "Export enquiry" in loaded && "Edit record" !in loaded)
        assertTrue(clickText(root, "Archive") && clickText(root, "Tap again to archive"))
        val archived = waitUntil(activity) { t -> "Restore" in t }
        assertTrue(archived.toString(), "Archived in Odoo. Tap Restore to bring it back." in archived && !active())
        assertTrue(clickText(root, "Restore") && clickText(root, "Tap again to restore"))
        val restored = waitUntil(activity) { t -> "Restored in Odoo." in t }
        assertTrue(restored.toString(), "Archive" in restored && active())
    }

    /**
     * Edit on a record of an Odoo model no record type saves to shows that record's own form:
     * a quotation (no active field, so no Archive), a project (Archive archives the project); no lead is shown or written.
     */
    @Test
    fun editShowsTheRecordOfItsOwnOdooModel() {
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY).apply { authenticate() }
        val quote = client.create("sale.order", JSONObject().put("name", "S00002").put("partner_id", 5))
        val quotation = openEdit(quote, "sale.order", "")
        val shown = waitUntil(quotation, 20) { t -> "S00002" in t }
        assertTrue(shown.toString(), "Order Reference" in shown && "Export enquiry" !in shown && "Archive" !in shown)
        val project = openEdit(1, "project.project", "")
        val loaded = waitUntil(project, 20) { t -> "Archive" in t }
        assertTrue(loaded.toString(), "Installations" in loaded && "Kiran Traders: 500 units" !in loaded)
        val root = project.window.decorView
        assertTrue(clickText(root, "Archive") && clickText(root, "Tap again to archive"))
        waitUntil(project) { t -> "Restore" in t }
        assertEquals(false, client.read("project.project", listOf(1), listOf("active")).getJSONObject(0).getBoolean("active"))
        val leads = client.read("crm.lead", listOf(1, 2), listOf("active"))
        assertTrue(leads.toString(), (0 until leads.length()).all { leads.getJSONObject(it).getBoolean("active") })
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> if (view.isShown) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
