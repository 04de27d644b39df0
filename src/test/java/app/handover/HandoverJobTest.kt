package app.handover

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import app.capture.model.FreshSession
import app.capture.model.OdooClient
import app.odoo.sync.ContextManager
import app.ui.clickText
import app.ui.findText
import app.ui.texts
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.json.JSONArray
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

/** The record card's actions on the context toolbar: directions to the record, and handing it to a colleague. */
@RunWith(RobolectricTestRunner::class)
class HandoverJobTest {
    private val odoo = OdooServer(0)
    private var service: ServiceController<OverlayService>? = null

    @Before
    fun setUp() {
        FreshSession.bind()
        odoo.start()
        // The lookup state is one per process (set up by the first service start): this test's App gets it anew.
        ContextManager::class.java.getDeclaredField("initialised").apply { isAccessible = true }.set(ContextManager, false)
    }

    // The service is one per process: it goes, so later tests start without it.
    @After
    fun tearDown() { service?.destroy(); odoo.stop() }

    private fun toolbar(): View = WindowManagerGlobal.getInstance().let { wmg ->
        wmg.viewRootNames.map { wmg.getRootView(it) }.last { it is ContextPanelView }
    }

    private fun waitFor(text: String): List<String> {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val shown = runCatching { texts(toolbar()) }.getOrDefault(emptyList())
            if (shown.any { it.contains(text) } || System.currentTimeMillis() > end) return shown
            Thread.sleep(100)
        }
    }

    /** The card of lead 1 of the stand-in (no address of its own, customer Kiran Traders in Ahmedabad, owned by Asha, user 1), for the contact on screen. */
    private fun leadCard(): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        ShadowSettings.setCanDrawOverlays(true)
        service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        AssistOverlay.reportContact("+91 98250 22222", "Meera Joshi", "WhatsApp chat")
        waitFor("Meera Joshi")
        clickText(toolbar(), "More")
        waitFor("Kiran Traders: 500 units")
        return findText(toolbar(), "Kiran Traders: 500 units")!!.parent as View
    }

    @Test
    fun directionsOpenTheCustomersAddressInAMapsApp() {
        val card = leadCard()
        assertTrue(clickText(card, "Directions"))
        val shown = waitFor("Ahmedabad, India")
        assertTrue(shown.toString(), shown.contains("Ahmedabad, India"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("geo:0,0?q=Ahmedabad%2C+India", started.dataString)
    }

    @Test
    fun twoTapsOnAColleagueHandTheLeadOver() {
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        // Twelve more colleagues whose names sort before Ravi's: every colleague gets a chip, not the first twelve by name.
        for (n in 10..21) client.create("res.users", JSONObject().put("name", "Aarav $n").put("company_ids", JSONArray().put(1)))
        val card = leadCard()
        assertTrue(clickText(card, "Hand over"))
        val column = waitFor("Ravi Shah")
        // The loaded column: the heading, one chip per colleague, and the switch that moves the open activities along.
        assertTrue(column.toString(), column.containsAll(listOf("HAND OVER TO", "Move activities: Yes")))
        assertTrue(clickText(card, "Ravi Shah"))
        waitFor("Tap again: Ravi Shah")
        assertTrue(clickText(card, "Tap again: Ravi Shah"))
        val shown = waitFor("Handed over to Ravi Shah")
        assertTrue(shown.toString(), shown.any { it.startsWith("Handed over to Ravi Shah") })
        val owner = client.read("crm.lead", listOf(1), listOf("user_id")).getJSONObject(0).getJSONArray("user_id")
        assertEquals(2, owner.getInt(0))
    }
}
