package app.velmelor

import android.content.Intent
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import com.synoria.capture.ui.ShareReceiverActivity
import java.io.ByteArrayInputStream
import org.robolectric.shadows.ShadowAlertDialog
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
import org.junit.Assert.assertTrue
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
    fun tearDown() {
        odoo.stop()
        // The queue lives as long as the process: what a test queued is not the next test's.
        AppContainer.queuePlans.let { queue -> queue.sortedSnapshot().forEach { queue.remove(it.id) } }
    }

    @Test
    fun queuedChatIsCreatedAsALead() {
        val activity = openQueueWith(
            FollowUpController(0, "Anil Mehta", "+91 90000 11111", "Need 200 office chairs by March", "Anil Mehta", null, "", false),
        )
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

    @Test
    fun aSharedChatExportCanWaitInTheLeadQueue() {
        val app = RuntimeEnvironment.getApplication()
        AppContainer.init(app)
        FreshSession.bind()
        OdooSetting.pointAt(app, odoo)
        // WhatsApp's "Export chat" shares the conversation as a text file.
        val export = Uri.parse("content://com.whatsapp.provider.media/export/WhatsApp%20Chat%20with%20Kavita%20Rao.txt")
        val chat = "12/03/24, 10:15 - Kavita Rao: Hello, we need a quote for 300 office chairs\n" +
            "12/03/24, 10:17 - Me: Sure, by when do you need them?\n" +
            "12/03/24, 10:20 - Kavita Rao: By the end of the month, please send the price\n"
        shadowOf(app.contentResolver).registerInputStream(export, ByteArrayInputStream(chat.toByteArray()))
        val share = Intent(app, ShareReceiverActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_STREAM, export)
        Robolectric.buildActivity(ShareReceiverActivity::class.java, share).setup()
        var dialog: AlertDialog? = null
        val until = System.currentTimeMillis() + 20_000
        while (dialog == null && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowAlertDialog.getLatestAlertDialog()
        }
        dialog!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val queued = AppContainer.queuePlans.sortedSnapshot()
        assertTrue(queued.map { it.displayName() }.toString(), queued.any { it.displayName().contains("Kavita Rao") })
        // The lead queue lists it.
        val intent = Intent(app, MainActivity::class.java).putExtra("shortcut_id", "sc-queue")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.any { it.contains("Kavita Rao") })
    }

    @Test
    fun aRunThatCannotReachOdooNotesWhyOnTheChat() {
        val root = openQueueWith(
            FollowUpController(0, "Ritu Desai", "+91 90000 22222", "Quote for 40 desks", "Ritu Desai", null, "", false),
        ).window.decorView
        find(root, "Edit")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fields = edits(root)
        (fields.firstOrNull { it.hint?.toString() == "Lead title" } ?: fields.last()).setText("Desks for Ritu Desai")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Odoo goes away before the run.
        odoo.stop()
        find(root, "Create selected")!!.performClick()
        val until = System.currentTimeMillis() + 20_000
        var note = ""
        while (note.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            note = AppContainer.queuePlans.sortedSnapshot().first { it.displayName().contains("Ritu") }.statusNote
        }
        assertTrue(AppContainer.queuePlans.sortedSnapshot().map { it.status.toString() }.toString(), note.isNotEmpty())
        assertTrue(texts(root).toString(), texts(root).any { it.contains(note) })
    }

    /** With Odoo away, a chat's "Full form" falls back to the simple form, filled from the chat, with no signed-in user read. */
    @Test
    fun fullFormWithoutOdooShowsTheSimpleForm() {
        val root = openQueueWith(
            FollowUpController(0, "Sunil Rao", "+91 90000 33333", "Quote for 12 lockers", "Sunil Rao", null, "", false),
        ).window.decorView
        odoo.stop()
        find(root, "Full form")!!.performClick()
        val until = System.currentTimeMillis() + 20_000
        while (texts(root).none { it.startsWith("Odoo's own form could not be loaded") } && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The chat's text reaches the notes, the field after the salesperson, who stays unset.
        val shown = edits(root).map { it.text.toString() }
        assertTrue(shown.toString(), shown.any { "12 lockers" in it })
    }

    @Test
    fun aFullQueueDropsItsOldestFinishedChatNotAWaitingOne() {
        val app = RuntimeEnvironment.getApplication()
        AppContainer.init(app)
        FreshSession.bind()
        OdooSetting.pointAt(app, odoo)
        val queue = AppContainer.queuePlans
        for (i in 0 until NamedValues.MAX_ENTRIES) {
            queue.enqueue(FollowUpController(0, "Client $i", "+91 90000 %05d".format(i), "Quote $i", "Client $i", null, "", false))
        }
        // The first chat has already become a lead.
        queue.requeue(queue.sortedSnapshot().first { it.name == "Client 0" }.copy(status = QueueStatus.CREATED))
        queue.enqueue(FollowUpController(0, "Client new", "+91 90001 00000", "Quote new", "Client new", null, "", false))
        val names = queue.sortedSnapshot().map { it.name }
        assertEquals(NamedValues.MAX_ENTRIES, names.size)
        assertTrue(names.contains("Client 1"))
        assertTrue(!names.contains("Client 0"))
    }

    /**
     * The app as it starts (StartupTask 0's AppContainer.init, 3 s after App.onCreate), the process-wide singletons of
     * earlier tests bound to this test's App, signed in to the stand-in, [chat] queued, and the queue page opened by
     * the launcher shortcut "Lead queue".
     */
    private fun openQueueWith(chat: FollowUpController): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        AppContainer.init(app)
        FreshSession.bind()
        OdooSetting.pointAt(app, odoo)
        AppContainer.queuePlans.enqueue(chat)
        val intent = Intent(app, MainActivity::class.java).putExtra("shortcut_id", "sc-queue")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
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
