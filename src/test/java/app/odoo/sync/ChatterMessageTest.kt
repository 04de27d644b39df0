package app.odoo.sync

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import app.ui.clickText
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.RecordSheetActivity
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

/** Job 5: from a lead's page the user follows it and sends a message to its followers (not a note). */
@RunWith(RobolectricTestRunner::class)
class ChatterMessageTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    private fun <T : View> all(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    @Test
    fun aFollowedLeadGetsTheMessageSentToItsFollowers() {
        val app = RuntimeEnvironment.getApplication()
        val client = SessionManager.client()
        val leadId = client.create("crm.lead", JSONObject().put("name", "Rooftop solar for the warehouse"))
        val intent = Intent(app, RecordSheetActivity::class.java).putExtra("rec_model", "crm.lead").putExtra("rec_id", leadId)
        val activity = Robolectric.buildActivity(RecordSheetActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        waitUntil(activity) { t -> t.any { it.contains("Rooftop solar for the warehouse") } }

        // The page's "Add Note" opens the chatter; once its followers are read it offers Follow.
        assertTrue(clickText(root, "Add Note"))
        var shown = waitUntil(activity) { it.contains("Follow") }
        assertTrue(shown.toString(), shown.contains("Nobody follows this record yet."))
        assertTrue(clickText(root, "Follow"))
        shown = waitUntil(activity) { it.contains("Unfollow") && it.contains("Followers (1)") }
        assertTrue(shown.toString(), shown.contains("Unfollow") && shown.contains("Followers (1)"))

        // Send message asks for a second tap before it goes to the followers.
        assertTrue(clickText(root, "Send message"))
        waitUntil(activity) { t -> t.any { it.contains("Goes to the followers") } }
        all(root, EditText::class.java).single().setText("Quote attached, valid till month end")
        all(root, TextView::class.java).last { it.text.toString() == "Send message" }.performClick()
        shown = waitUntil(activity) { t -> t.any { it.startsWith("Tap again") } }
        assertTrue(shown.toString(), shown.contains("Tap again: send to 1 followers"))
        assertTrue(clickText(root, all(root, TextView::class.java).first { it.text.startsWith("Tap again") }.text.toString()))

        val me = client.read("res.users", listOf(client.uid), listOf("partner_id")).getJSONObject(0).getJSONArray("partner_id").getInt(0)
        var messages = JSONArray()
        val end = System.currentTimeMillis() + 10_000
        while (messages.length() == 0 && System.currentTimeMillis() < end) {
            waitUntil(activity, 1) { false }
            messages = client.searchRead("mail.message", JSONArray().put(JSONArray().put("model").put("=").put("crm.lead"))
                .put(JSONArray().put("res_id").put("=").put(leadId)), listOf("body", "message_type", "subtype_xmlid"))
        }
        assertEquals(messages.toString(), 1, messages.length())
        val sent = messages.getJSONObject(0)
        assertTrue(sent.toString(), sent.getString("body").contains("Quote attached, valid till month end"))
        assertEquals("comment", sent.getString("message_type"))
        assertEquals("mail.mt_comment", sent.getString("subtype_xmlid"))

        val followers = client.searchRead("mail.followers", JSONArray().put(JSONArray().put("res_model").put("=").put("crm.lead"))
            .put(JSONArray().put("res_id").put("=").put(leadId)), listOf("partner_id"))
        assertEquals(followers.toString(), 1, followers.length())
        assertEquals(me, followers.getJSONObject(0).getJSONArray("partner_id").getInt(0))

        // Opened again, the chatter knows the user follows the record, and Unfollow takes them off.
        waitUntil(activity) { it.contains("Add Note") }
        assertTrue(clickText(root, "Add Note"))
        shown = waitUntil(activity) { it.contains("Unfollow") }
        assertTrue(shown.toString(), shown.contains("Unfollow") && shown.contains("Followers (1)"))
        assertTrue(clickText(root, "Unfollow"))
        shown = waitUntil(activity) { it.contains("Follow") && it.contains("Followers (0)") }
        assertTrue(shown.toString(), shown.contains("Follow") && shown.contains("Nobody follows this record yet."))
        assertEquals(0, client.searchRead("mail.followers", JSONArray().put(JSONArray().put("res_model").put("=").put("crm.lead"))
            .put(JSONArray().put("res_id").put("=").put(leadId)), listOf("partner_id")).length())
    }
}
