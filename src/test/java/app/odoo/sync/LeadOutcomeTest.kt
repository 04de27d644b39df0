package app.odoo.sync

import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import app.assist.state.FactMapper
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import app.dispatch.OdooHelper2
import app.odoo.model.OutcomeKind
import app.ui.clickText
import app.ui.findText
import app.ui.texts
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import overlay.AssistOverlay
import overlay.ContextPanelView
import java.time.Duration

/** Job 5: a lead marked lost from the record's actions goes through Odoo's Lost form with its reason, and restoring brings it back. */
@RunWith(RobolectricTestRunner::class)
class LeadOutcomeTest {
    private val odoo = OdooServer(0)

    private var service: ServiceController<OverlayService>? = null

    @Before fun start() {
        FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        // The lookup state is one per process (set up by the first service start): this test's App gets it anew.
        ContextManager::class.java.getDeclaredField("initialised").apply { isAccessible = true }.set(ContextManager, false)
    }

    // The service is one per process: it goes, so later tests start without it.
    @After fun stop() { service?.destroy(); odoo.stop() }

    private fun toolbar(): View = WindowManagerGlobal.getInstance().let { wmg ->
        wmg.viewRootNames.map { wmg.getRootView(it) }.last { it is ContextPanelView }
    }

    private fun waitFor(text: String): List<String> = waitUntilShown { shown -> shown.any { it.contains(text) } }

    /** The toolbar over the contact's chat, its lead's card (seed: lead 1, open) with the stages and outcomes shown. */
    private fun openOutcomes(): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        ShadowSettings.setCanDrawOverlays(true)
        service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // The lead of the contact on screen (seed: lead 1, open).
        AssistOverlay.reportContact("+91 98250 22222", "Meera Joshi", "WhatsApp chat")
        waitFor("Meera Joshi")
        clickText(toolbar(), "More")
        waitFor("Kiran Traders: 500 units")
        val card = findText(toolbar(), "Kiran Traders: 500 units")!!.parent as View
        assertTrue(clickText(card, "Stages"))
        waitFor("OUTCOME")
        return card
    }

    private fun waitUntilShown(done: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val shown = runCatching { texts(toolbar()) }.getOrDefault(emptyList())
            if (done(shown) || System.currentTimeMillis() > end) return shown
            Thread.sleep(100)
        }
    }

    @Test
    fun markLostOnTheToolbarCardAsksForTheReasonAndArchivesTheLead() {
        val card = openOutcomes()
        // The tap loads Odoo's lost reasons.
        assertTrue(clickText(card, "Mark lost"))
        val shown = waitFor("Choose the reason")
        assertTrue(shown.toString(), shown.contains("Too expensive"))
        assertTrue(clickText(card, "Too expensive"))
        // An outcome that went through is followed by a fresh look (ContextPanelView.applyStatusText's
        // requestRefresh reads the screen again): the old look and its card go, and the lead is lost in Odoo.
        val gone = waitUntilShown { now -> now.none { it == "Kiran Traders: 500 units" } }
        assertTrue(gone.toString(), gone.none { it == "Kiran Traders: 500 units" })
        val read = SessionManager.client().read("crm.lead", listOf(1), listOf("active", "lost_reason_id")).getJSONObject(0)
        assertEquals(false, read.getBoolean("active"))
        assertEquals(1, read.getJSONArray("lost_reason_id").getInt(0))
    }

    @Test
    fun aFailedSignInBeforeTheReasonsLoadIsShownOnTheCard() {
        val card = openOutcomes()
        // The login has ended and Odoo is out of reach: signing in again, before the reasons are read, fails.
        SessionManager.client().uid = 0
        odoo.stop()
        assertTrue(clickText(card, "Mark lost"))
        val shown = waitFor("Could not read the reasons")
        assertTrue(shown.toString(), shown.any { it.startsWith("Could not read the reasons") })
    }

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
