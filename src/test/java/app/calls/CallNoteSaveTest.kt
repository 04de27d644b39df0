package app.calls

import android.Manifest
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.EditText
import android.widget.TextView
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import app.ui.clickText
import app.ui.findText
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.ShadowWindowManagerImpl

/** After a call with a known number, the note written on the post-call sheet is logged on the matched record in Odoo. */
@RunWith(RobolectricTestRunner::class)
class CallNoteSaveTest {
    private val odoo = OdooServer(0)

    @After
    fun tearDown() {
        CallOverlayManager.restart(RuntimeEnvironment.getApplication(), false)
        odoo.stop()
    }

    @Test
    fun theNoteWrittenAfterACallIsLoggedOnTheRecordInOdoo() {
        odoo.start()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get().application
        FreshSession.bind()
        OdooSetting.pointAt(app, odoo)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        ShadowSettings.setCanDrawOverlays(true)
        // The settings' "calls" row switched on.
        CallOverlayManager.restart(app, true)
        val phone = Shadow.extract<ShadowTelephonyManager>(app.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+91 98250 22222")
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+91 98250 22222")
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)

        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java) as WindowManagerImpl)
        val sheet = waitFor { windows.views.firstOrNull { findText(it, "Quick note about this call") != null } }
        assertNotNull("no post-call sheet", sheet)
        val label = findText(sheet!!, "Quick note about this call") as TextView
        sheet.findViewById<EditText>(label.labelFor)!!.setText("Wants a quote for 20 panels")
        assertTrue(clickText(sheet, "Save"))

        // The sheet reports the save: its button turns to "Done".
        assertNotNull("save not finished", waitFor { findText(sheet, "Done") })
        val logged = SessionManager.client().searchRead("mail.message",
            JSONArray().put(JSONArray().put("body").put("ilike").put("Wants a quote for 20 panels")),
            listOf("model", "res_id", "body")).optJSONObject(0)
        assertNotNull("no note in Odoo", logged)
        assertTrue(logged.toString(), logged!!.getString("body").contains("Call - incoming"))
        // The first match the lookup found for the number (the contact Meera Joshi) is the one ticked on the sheet.
        val contact = SessionManager.client().searchRead("res.partner",
            JSONArray().put(JSONArray().put("mobile").put("=").put("+91 98250 22222")), listOf("id")).getJSONObject(0)
        assertEquals(logged.toString(), "res.partner:" + contact.getInt("id"), logged.getString("model") + ":" + logged.getInt("res_id"))
    }

    /** Idles the main looper while the call's background work runs, until [find] gives a value (at most 20 s). */
    private fun <T> waitFor(find: () -> T?): T? {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            find()?.let { return it }
            Thread.sleep(100)
        }
        return null
    }
}
