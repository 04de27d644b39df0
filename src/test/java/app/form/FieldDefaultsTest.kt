package app.form

import android.content.Context
import android.os.Looper
import android.widget.EditText
import app.capture.model.FreshSession
import app.ui.clickText
import app.ui.startMain
import app.ui.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Issue 9 job 4: a lead's default value added on its settings page is kept in the oqc.settings file and shown back. */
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
}
