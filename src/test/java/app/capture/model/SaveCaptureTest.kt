package app.capture.model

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
import java.io.File

/** Job 3: a capture saved through SaveHelper.save writes the record and its log note, once. */
@RunWith(RobolectricTestRunner::class)
class SaveCaptureTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun savesTheLeadAndItsLogNoteAndARetryMakesNoDuplicate() {
        val app = RuntimeEnvironment.getApplication()
        val client = SessionManager.client()
        val store = PlanStore(File(app.filesDir, "plans").apply { mkdirs() })
        val plan = CapturePlan(
            planId = "t3save01",
            type = OdooModels.leadModel,
            values = mapOf("name" to "Harbour fit-out enquiry", "contact_name" to "Mira Patel"),
            source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin",
                originalText = "Please quote for the harbour fit-out.", manual = false),
            data = null,
            followUp = null,
            options = SaveOptions(logNote = true),
        )

        val steps = SaveHelper.save(client, plan, store) { }
        assertTrue(steps.saveSummary(), steps.allDone())
        val marker = SaveHelper.buildTag("main", plan)
        val leads = client.searchRead("crm.lead", JSONArray().put(JSONArray().put("description").put("ilike").put(marker)), listOf("name"))
        assertEquals(1, leads.length())
        assertEquals("Harbour fit-out enquiry", leads.getJSONObject(0).getString("name"))
        val leadId = leads.getJSONObject(0).getInt("id")
        val notes = client.searchRead("mail.message", JSONArray()
            .put(JSONArray().put("model").put("=").put("crm.lead")).put(JSONArray().put("res_id").put("=").put(leadId))
            .put(JSONArray().put("body").put("ilike").put(SaveHelper.buildTag("lognote", plan))), listOf("body"))
        assertEquals(1, notes.length())

        // The app stopped after Odoo took the records but before it stored their outcome: the retry
        // finds them by their OQC-OP markers instead of writing them again.
        val states = store.loadPlan(plan.planId)
        states.values.forEach { it.status = StepStatus.SENDING; it.recordId = 0 }
        store.savePlan(plan.planId, null, states)
        val again = SaveHelper.save(client, plan, store) { }
        assertTrue(again.saveSummary(), again.allDone())
        assertEquals(1, client.searchRead("crm.lead", JSONArray().put(JSONArray().put("description").put("ilike").put(marker)), listOf("id")).length())
        assertEquals(1, client.searchRead("mail.message", JSONArray().put(JSONArray().put("body").put("ilike").put(SaveHelper.buildTag("lognote", plan))), listOf("id")).length())
    }
}
