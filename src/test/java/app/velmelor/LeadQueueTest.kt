package app.velmelor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import app.capture.model.FreshSession
import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.ui.FollowUpController
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import outbox.AppContainer

/** Job 8: a queued chat becomes a lead in Odoo when the lead queue's "Create selected" runs. */
@RunWith(RobolectricTestRunner::class)
class LeadQueueTest {
    private val odoo = OdooServer(0)

    @Before
    fun setUp() = odoo.start()

    @After
    fun tearDown() = odoo.stop()

    @Test
    fun queuedChatIsCreatedAsALead() {
        val app = RuntimeEnvironment.getApplication()
        // What the app's start does 3 s after App.onCreate (StartupTask 0).
        AppContainer.init(app)
        // The process-wide singletons of earlier tests are bound to this test's App.
        FreshSession.bind()
        OdooSetting.pointAt(app, odoo)
        AppContainer.queuePlans.enqueue(
            FollowUpController(0, "Anil Mehta", "+91 90000 11111", "Need 200 office chairs by March", "Anil Mehta", null, "", false),
        )
        // The launcher shortcut "Lead queue" opens the queue page.
        val intent = Intent(app, MainActivity::class.java).putExtra("shortcut_id", "sc-queue")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        assertNotNull(activity.screenStack.map { it.javaClass.simpleName }.toString(), find(root, "Create selected"))
        // The queued chat has no lead title yet: the user gives one in the row's edit fields.
        find(root, "Edit")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fields = edits(root)
        (fields.firstOrNull { it.hint?.toString() == "Lead title" } ?: fields.last()).setText("Office chairs for Anil Mehta")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        find(root, "Create selected")!!.performClick()

        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        val domain = JSONArray().put(JSONArray().put("contact_name").put("=").put("Anil Mehta"))
        val until = System.currentTimeMillis() + 20_000
        var leads = JSONArray()
        while (leads.length() == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            leads = client.searchRead("crm.lead", domain, listOf("name", "phone"))
        }
        val why = AppContainer.queuePlans.sortedSnapshot().map { it.status.toString() + " " + it.statusNote }.toString() +
            " client: " + runCatching { SessionManager.client().uid }.toString()
        assertEquals(why, 1, leads.length())
        assertEquals("Office chairs for Anil Mehta", leads.getJSONObject(0).getString("name"))
        assertEquals("+91 90000 11111", leads.getJSONObject(0).getString("phone"))
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
