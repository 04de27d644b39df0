package app.odoo.sync

import app.assist.state.FactMapper
import app.capture.model.PlanStore
import app.capture.model.SessionManager
import app.dispatch.OdooHelper2
import app.capture.model.FreshSession
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Job 5: a note added from the context panel shows in the record's chatter as the app reads it. */
@RunWith(RobolectricTestRunner::class)
class RecordChatterTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun anAddedNoteIsReadBackInTheChatter() {
        val app = RuntimeEnvironment.getApplication()
        val leadId = SessionManager.client().create("crm.lead", JSONObject().put("name", "Solar panels for the depot"))
        val session = OdooHelper2(FactMapper(23), PlanStore(File(app.filesDir, "context").apply { mkdirs() }))

        val result = AddNoteTask("Client wants a site visit on Friday", session, 0, "crm.lead", leadId, "Solar panels for the depot")()
        assertEquals(ActionResult(true, "Note added"), result)

        val lines = OdooHelper2.loadChatter(leadId, 0, "crm.lead").getOrThrow()
        assertTrue(lines.toString(), lines.any { it.text.contains("Client wants a site visit on Friday") })
    }
}
