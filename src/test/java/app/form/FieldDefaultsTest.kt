package app.form

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.capture.model.FreshSession
import app.capture.model.OdooClient
import app.ui.clickText
import app.ui.connect
import app.ui.fieldUnder
import app.ui.idleUntil
import app.ui.pickType
import app.ui.startMain
import app.ui.texts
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import outbox.AppContainer
import outbox.DraftData

/** A lead's default value added on its settings page is kept in the oqc.settings file and shown back. */
@RunWith(RobolectricTestRunner::class)
class FieldDefaultsTest {

    @Test
    fun defaultAddedOnTheSettingsPageIsStoredAndShown() {
        FreshSession.bind()
        // The settings store is one per process: bound to this test's App, as FreshSession does the rest.
        AppSettings::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        val activity = startMain("screen" to "settings_group", "text" to "lead")
        val root = activity.window.decorView
        assertTrue(clickText(root, "Add a default"))
        val pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val labels = pick.items.map { it.toString() }
        pick.clickOnItem(labels.indexOf("Contact name"))
        shadowOf(Looper.getMainLooper()).idle()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(ask).view as EditText).setText("Front desk")
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val after = texts(root)
        assertTrue(after.toString(), after.containsAll(listOf("Contact name", "Front desk")))
        val saved = JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("wpf_settings", Context.MODE_PRIVATE).getString("settings_v1", "{}")!!)
        assertEquals("oqc.settings", saved.getString("format"))
        assertEquals("Front desk", saved.getJSONObject("defaults").getJSONObject("lead").getString("contact_name"))
    }

    /** The starting values kept for contacts fill a new contact's form, and the saved partner carries them. */
    @Test
    fun startingValuesFillANewContactFormAndItsSavedRecord() {
        val odoo = OdooServer(0).apply { start() }
        try {
            // A one-company Odoo, so the API key connection has no company in its context.
            val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
            client.call("res.users", "write", JSONArray().put(JSONArray().put(1)).put(JSONObject().put("company_ids", JSONArray().put(JSONArray().put(6).put(0).put(JSONArray().put(1))))), write = true)
            client.call("res.company", "unlink", JSONArray().put(JSONArray().put(2)), write = true)
            connect(odoo)
            // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
            OdooSetting.saving(RuntimeEnvironment.getApplication(), false)
            AppSettings::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
            val settings = startMain("screen" to "settings_group", "text" to "contact").window.decorView
            addDefault(settings, "Job title", "Purchase head")
            addDefault(settings, "City", "Surat")
            // A contact the capture panel kept as a draft earlier, resumed from Home's "Drafts" in the capture panel as a new contact's form.
            val now = System.currentTimeMillis()
            AppContainer.repository.saveDraft(DraftData("", "contact", emptyMap(), emptyMap(), "Met at the trade fair", "Shared", now, null, false, now, now, false, false), null)
            ShadowSettings.setCanDrawOverlays(true)
            val service = Robolectric.buildService(OverlayService::class.java).create()
            val found = try {
                val home = startMain().window.decorView
                assertTrue(clickText(home, "Drafts") && clickText(home, "Met at the trade fair"))
                idleUntil { service.get().panel?.root?.let { fieldUnder(it, "City")?.text.toString() == "Surat" } == true }
                val root = service.get().panel!!.root!!
                assertEquals("Purchase head" to "Surat", fieldUnder(root, "Job Position")?.text.toString() to fieldUnder(root, "City")?.text.toString())
                fieldUnder(root, "Name")!!.setText("Nisha Desai")
                assertTrue(clickText(root, "Save"))
                val nisha = { client.searchRead("res.partner", JSONArray().put(JSONArray().put("name").put("=").put("Nisha Desai")), listOf("function", "city")) }
                idleUntil { nisha().length() == 1 && texts(root).contains("Undo") }
                nisha()
            } finally {
                service.destroy()
            }
            assertEquals(1, found.length())
            assertEquals("Purchase head", found.getJSONObject(0).getString("function"))
            assertEquals("Surat", found.getJSONObject(0).getString("city"))
            // The resumed draft, saved to Odoo in full, is gone from the drafts.
            assertEquals(emptyList<String>(), AppContainer.repository.loadDrafts().map { it.captureText })
        } finally {
            odoo.stop()
        }
    }

    /** The sheet's short Contact form marks the name as Odoo's own form does; Save without it is refused, with it the contact is saved. */
    @Test
    fun contactFormRequiresTheName() {
        val odoo = OdooServer(0).apply { start() }
        try {
            connect(odoo)
            OdooSetting.saving(RuntimeEnvironment.getApplication(), false)
            ShadowSettings.setCanDrawOverlays(true)
            val service = Robolectric.buildService(OverlayService::class.java).create()
            try {
                startMain()
                // The "+" bubble's blank capture stops at LeadExtractor's blanked pattern (as in ShareIntentTest): the start pick, then the sheet's type list → Contact.
                runCatching { service.get().showShared("", null, "Manual", "lead") }
                val panel = service.get().panel!!
                assertTrue(pickType(panel, "Contact"))
                val root = panel.root!!
                idleUntil { "Is a Company" in texts(root) }
                assertTrue(texts(root).toString(), "Name *" in texts(root))
                // Only an Email: Save is refused with the form's message, and nothing reaches Odoo.
                assertTrue(clickText(root, "Show all fields"))
                fieldUnder(root, "Email")!!.setText("ravi@freshcart.example")
                val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
                val saved = { client.searchRead("res.partner", JSONArray().put(JSONArray().put("email").put("=").put("ravi@freshcart.example")), listOf("name")) }
                assertTrue(clickText(root, "Save"))
                idleUntil { "Name is required." in texts(root) }
                assertTrue(texts(root).toString(), "Name is required." in texts(root))
                assertEquals(0, saved().length())
                // Named: saved, the result card shown.
                fieldUnder(root, "Name")!!.setText("Ravi Menon")
                assertTrue(clickText(root, "Save"))
                idleUntil { "Undo" in texts(root) }
                assertEquals(listOf("Ravi Menon"), (0 until saved().length()).map { saved().getJSONObject(it).getString("name") })
            } finally {
                service.destroy()
            }
        } finally {
            odoo.stop()
        }
    }

    /** "Add a default" on the settings page: the field picked, then its value typed and saved. */
    private fun addDefault(root: View, label: String, value: String) {
        assertTrue(clickText(root, "Add a default"))
        val pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        pick.clickOnItem(pick.items.map { it.toString() }.indexOf(label))
        shadowOf(Looper.getMainLooper()).idle()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(ask).view as EditText).setText(value)
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
