package app.ui

import app.capture.model.OdooClient
import app.dispatch.OdooSyncHelper
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import outbox.AppContainer
import outbox.DraftData

/** Job 4: home's Drafts lists the drafts kept; one resumes as its type's Odoo form, and "Save to Odoo" creates the record. */
@RunWith(RobolectricTestRunner::class)
class DraftsTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun keptDraftResumesAndSavesAsANewRecord() {
        connect(odoo)
        // The connect screen's login also keeps the user's companies (its read of res.users company_ids).
        val connection = OdooSyncHelper(RuntimeEnvironment.getApplication())
        connection.saveConnection(connection.loadSession()!!.copy(companyIds = listOf(1, 2), currentCompanyId = 1))
        val now = System.currentTimeMillis()
        val text = "Anil Rao at the expo"
        // A draft the capture panel kept earlier ("Keep as draft").
        AppContainer.repository.saveDraft(DraftData("", "contact", emptyMap(), emptyMap(), text, "Shared", now, null, false, now, now, false, false), null)
        // Home's "Drafts" row (screen=form cannot open here: its LeadExtractor.extract ends in a hidden pattern).
        val activity = startMain()
        val root = activity.window.decorView
        assertTrue(clickText(root, "Drafts"))
        val listed = texts(root)
        assertTrue(listed.toString(), listed.contains("Drafts") && listed.contains(text))
        assertTrue(clickText(root, text))
        val resumed = waitUntil(activity, 20) { t -> t.contains("Show all fields") }
        assertTrue(resumed.toString(), resumed.any { it.endsWith(text) })
        assertTrue(clickText(root, "Show all fields"))
        fieldUnder(root, "Name")!!.setText("Anil Rao")
        // The edit goes to Odoo's onchange 280 ms after the last keystroke.
        waitUntil(activity, 1) { false }
        assertTrue(clickText(root, "Save to Odoo"))
        val saved = waitUntil(activity, 20) { t -> t.any { it.startsWith("Saved") } }
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        client.authenticate()
        val found = client.searchRead("res.partner", JSONArray().put(JSONArray().put("name").put("=").put("Anil Rao")), listOf("name"))
        assertEquals(saved.toString(), 1, found.length())
    }
}
