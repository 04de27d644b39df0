package app.odoo.sync

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import app.ui.clickText
import app.ui.findText
import app.ui.texts
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import overlay.AssistOverlay
import overlay.ContextPanelView
import java.time.Duration

/** Job 5: on the context toolbar's card of a lead the user moves it to another stage and sets its priority. */
@RunWith(RobolectricTestRunner::class)
class LeadStagePriorityTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        FreshSession.bind()
        odoo.start()
        // The lookup state is one per process (set up by the first service start): this test's App gets it anew.
        ContextManager::class.java.getDeclaredField("initialised").apply { isAccessible = true }.set(ContextManager, false)
    }

    private var service: ServiceController<OverlayService>? = null

    // The service is one per process: it goes, so later tests start without it.
    @After fun stop() { service?.destroy(); odoo.stop() }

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

    private fun described(view: View, label: String): View? =
        if (view.contentDescription?.toString() == label) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { described(g.getChildAt(it), label) } }

    @Test
    fun aLeadIsMovedToAnotherStageAndGivenAPriority() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val app = RuntimeEnvironment.getApplication()
        OdooSetting.pointAt(app, odoo)
        ShadowSettings.setCanDrawOverlays(true)
        service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // The lead of the contact on screen (seed: lead 1 in Qualified, priority 2).
        AssistOverlay.reportContact("+91 98250 22222", "Meera Joshi", "WhatsApp chat")
        waitFor("Meera Joshi")
        clickText(toolbar(), "More")
        waitFor("Kiran Traders: 500 units")
        val card = findText(toolbar(), "Kiran Traders: 500 units")!!.parent as View
        assertTrue(clickText(card, "Stages"))
        var shown = waitFor("MOVE TO")
        assertTrue(shown.toString(), shown.contains("PRIORITY"))

        // A stage moves on the second tap.
        described(card, "Proposition")!!.performClick()
        waitFor("Tap Proposition again")
        described(card, "Proposition")!!.performClick()
        until { stage() == 3 }
        assertEquals(texts(card).toString(), 3, stage())

        assertTrue(clickText(card, "★★★"))
        until { priority() == "3" }
        assertEquals(texts(card).toString(), "3", priority())
    }

    /** Idles the main looper while the toolbar's executor writes to Odoo, until [done] holds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
    }

    private fun lead() = SessionManager.client().read("crm.lead", listOf(1), listOf("stage_id", "priority")).getJSONObject(0)
    private fun stage() = lead().getJSONArray("stage_id").getInt(0)
    private fun priority() = lead().getString("priority")
}
