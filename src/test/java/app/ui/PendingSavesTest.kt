package app.ui

import android.os.Looper
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import outbox.AppContainer
import outbox.ItemStatus
import java.time.Duration

/** Job 6: screen=outbox opens the pending saves. */
@RunWith(RobolectricTestRunner::class)
class PendingSavesTest {

    @Test
    fun outboxScreenShowsPendingSaves() {
        // The outbox store lives as long as the process: an earlier test's saves are cleared first.
        FreshSession.bind()
        AppContainer.outboxQueue.all().forEach { AppContainer.outboxQueue.remove(it.id) }
        val activity = startMain("screen" to "outbox")
        val texts = waitUntil(activity, 3) { false }
        assertTrue(activity.screenStack.last() is PendingSavesView)
        assertTrue(texts.toString(), texts.contains("0 waiting") && texts.any { it.startsWith("Nothing is waiting.") })
    }

    /** A lead Odoo refuses, saved in the background, shows Odoo's reason in Pending saves; with the cause gone, Try again sends it. */
    @Test
    fun aRefusedBackgroundSaveShowsOdoosReasonAndTryAgainSendsIt() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val odoo = OdooServer(0).apply { start() }
        connect(odoo)
        AppContainer.outboxQueue.all().forEach { AppContainer.outboxQueue.remove(it.id) }
        // Settings → Saving's default: "Close at once, send in the background".
        OdooSetting.saving(RuntimeEnvironment.getApplication(), true)
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(OverlayService::class.java).create()
        try {
            // A blank lead in the sheet (the Lead chip is the step after the manual capture), named and saved without a phone: the sheet closes.
            val panel = openBlank(service.get(), "lead")
            val sheet = panel.root!!
            idleUntil { fieldUnder(sheet, "Opportunity") != null }
            fieldUnder(sheet, "Opportunity")!!.setText("Chiller overhaul for Kiran Foods")
            assertTrue(clickText(sheet, "Save"))
            idleUntil { service.get().panel == null }
            assertTrue(service.get().panel == null)
            // Meanwhile Odoo is set to want a lead's phone.
            @Suppress("UNCHECKED_CAST")
            val phone = (OdooServer::class.java.getDeclaredField("fields").apply { isAccessible = true }.get(odoo) as Map<String, JSONObject>)
                .getValue("crm.lead").getJSONObject("phone").put("required", true)
            // The system starts the outbox job; Odoo refuses the lead and Pending saves tells why.
            startOutboxJob()
            idleUntil { AppContainer.outboxQueue.all().any { it.status == ItemStatus.ATTENTION } }
            val root = startMain("screen" to "outbox").window.decorView
            val reason = "a mandatory field is not set (model crm.lead, field phone)."
            idleUntil { texts(root).any { it.endsWith(reason) } }
            assertTrue(texts(root).toString(), texts(root).any { it.endsWith(reason) })
            // The phone no longer required: Try again sends the lead.
            phone.remove("required")
            val leads = { SessionManager.client().searchRead("crm.lead", JSONArray().put(JSONArray().put("name").put("=").put("Chiller overhaul for Kiran Foods")), listOf("id")).length() }
            assertTrue(clickText(root, "Try again"))
            idleUntil { leads() == 1 }
            assertEquals(1, leads())
        } finally {
            service.destroy()
            odoo.stop()
        }
    }
}
