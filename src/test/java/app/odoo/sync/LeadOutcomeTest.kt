package app.odoo.sync

import app.assist.state.FactMapper
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import app.dispatch.OdooHelper2
import app.odoo.model.OutcomeKind
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 5: a lead marked lost from the record's actions goes through Odoo's Lost form with its reason, and restoring brings it back. */
@RunWith(RobolectricTestRunner::class)
class LeadOutcomeTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun aLeadMarkedLostIsArchivedWithItsReasonAndRestored() {
        val client = SessionManager.client()
        val leadId = client.create("crm.lead", JSONObject().put("name", "Cold storage retrofit"))
        // As the toolbar's PostResultTask runs it: the client of the record's company (0: the current one).
        val lost = LeadActionRunner(OdooHelper2(FactMapper(23), null), 0, "crm.lead", leadId, OutcomeKind.LOST, 1, "")()
        assertEquals(ActionResult(true, "Marked lost"), lost)
        val read = client.read("crm.lead", listOf(leadId), listOf("active", "lost_reason_id")).getJSONObject(0)
        assertEquals(false, read.getBoolean("active"))
        assertEquals(1, read.getJSONArray("lost_reason_id").getInt(0))

        val back = LeadActionRunner(OdooHelper2(FactMapper(23), null), 0, "crm.lead", leadId, OutcomeKind.REACTIVATED, 0, "")()
        assertEquals(ActionResult(true, "Restored"), back)
        assertEquals(true, client.read("crm.lead", listOf(leadId), listOf("active")).getJSONObject(0).getBoolean("active"))
    }
}
