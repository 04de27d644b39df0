package app.ui

import android.os.Looper
import android.view.View
import app.capture.model.SessionManager
import app.dispatch.AppServices
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import outbox.AppContainer
import outbox.DraftData
import java.time.Duration

/** Kept drafts, named by their title, come back in the capture sheet with their values: from home's Drafts and from the sheet's ⋮ More. */
@RunWith(RobolectricTestRunner::class)
class DraftsTest {
    private val odoo = OdooServer(0).apply { start() }
    private lateinit var service: ServiceController<OverlayService>

    @Before fun start() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        connect(odoo)
        // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
        OdooSetting.saving(RuntimeEnvironment.getApplication(), false)
        ShadowSettings.setCanDrawOverlays(true)
        service = Robolectric.buildService(OverlayService::class.java).create()
    }

    @After fun stop() {
        service.destroy()
        odoo.stop()
    }

    private fun opportunity(root: View) = fieldUnder(root, "Opportunity")?.text?.toString()

    @Test
    fun keptDraftResumesFromHomeWithItsValuesAndSaves() {
        val now = System.currentTimeMillis()
        val name = "Rooftop solar for Meera Iyer"
        val text = "Meera Iyer, Sunrise Foods\nwants 40 kW on the cold store"
        // A draft the capture sheet kept earlier ("Save as draft").
        AppContainer.repository.saveDraft(DraftData("", "lead", mapOf("name" to name), emptyMap(), text, "Shared", now, null, false, now, now, false, false), null)
        val root = startMain().window.decorView
        assertTrue(clickText(root, "Drafts"))
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf(name, "Lead")))
        assertTrue(clickText(root, name))
        idleUntil { service.get().panel?.root?.let { opportunity(it) == name } == true }
        val panel = service.get().panel!!
        assertEquals(name to text, opportunity(panel.root!!) to panel.textField().text.toString())
        // Kept again with a new title: the one draft is updated, not a second one added.
        val title = "Rooftop solar for Meera Iyer, 60 kW"
        val kept = { AppContainer.repository.loadDrafts().map { it.values["name"] } }
        val before = kept()
        fieldUnder(panel.root!!, "Opportunity")!!.setText(title)
        assertTrue(clickText(panel.root!!, "Save as draft"))
        assertEquals(before - name + title, kept())
        // Saved in the background (Settings → Saving's default): the sheet closes, the draft stays while the entry waits.
        OdooSetting.saving(RuntimeEnvironment.getApplication(), true)
        val leads = { SessionManager.client().searchRead("crm.lead", JSONArray().put(JSONArray().put("name").put("=").put(title)), listOf("name")).length() }
        assertTrue(clickText(panel.root!!, "Save"))
        idleUntil { service.get().panel == null }
        assertTrue(title in kept())
        // The system runs the outbox job: the lead is in Odoo and the draft is gone.
        startOutboxJob()
        idleUntil { leads() == 1 && title !in kept() }
        assertEquals(1 to false, leads() to (title in kept()))
    }

    @Test
    fun aDraftKeptInTheSheetClosesWithoutAskingAndComesBackFromMore() {
        val name = "Cold store racks, 12 bays"
        val text = "Ravi Menon, FreshCart\nneeds racks by May"
        // A blank lead in the sheet (the manual capture stops at LeadExtractor's blanked pattern before the start pick: the Lead chip is the next step).
        val panel = openBlank(service.get(), "lead")
        val root = panel.root!!
        idleUntil { fieldUnder(root, "Opportunity") != null }
        fieldUnder(root, "Opportunity")!!.setText(name)
        panel.textField().setText(text)
        // A value only Odoo's own form shows.
        assertTrue(clickText(root, "Show all fields"))
        fieldUnder(root, "Expected Revenue")!!.setText("1480000")
        assertTrue(clickText(root, "Save as draft"))
        assertTrue(texts(root).contains("Draft saved. Find it under \u22ee Drafts."))
        // Nothing changed since the draft was kept: Close closes without asking.
        val close = ArrayList<View>().also { root.findViewsWithText(it, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()
        assertTrue(close.performClick())
        assertFalse("You have unsaved changes" in texts(root))
        assertNull(service.get().panel)
        // A new blank capture; ⋮ More lists the draft by its title and reopens it with its values.
        val again = openBlank(service.get(), "lead")
        val sheet = again.root!!
        val more = ArrayList<View>().also { sheet.findViewsWithText(it, "More: find in Odoo, queue, drafts, hide for now", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()
        assertTrue(more.performClick())
        idleUntil { name in texts(sheet) }
        assertTrue(clickText(sheet, name))
        idleUntil { opportunity(sheet) == name }
        assertEquals(name to text, opportunity(sheet) to again.textField().text.toString())
        val revenue = { fieldUnder(sheet, "Expected Revenue")?.text?.toString() }
        assertEquals("1480000", revenue())
        // Saved (the card stays), then Edit again: the value is back, and the save from it sends it.
        AppServices.sp.edit().putBoolean("autoClose", false).commit()
        assertTrue(clickText(sheet, "Save"))
        idleUntil { "Edit again" in texts(sheet) }
        assertTrue(clickText(sheet, "Edit again"))
        idleUntil { revenue() == "1480000" }
        assertEquals("1480000", revenue())
        assertTrue(clickText(sheet, "Save"))
        val leads = { SessionManager.client().searchRead("crm.lead", JSONArray().put(JSONArray().put("name").put("=").put(name)), listOf("expected_revenue")) }
        idleUntil { leads().length() == 2 }
        assertEquals(listOf(1480000.0, 1480000.0), (0 until 2).map { leads().getJSONObject(it).getDouble("expected_revenue") })
    }
}
