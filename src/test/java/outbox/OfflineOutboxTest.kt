package outbox

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.SessionManager
import app.ui.clickText
import app.ui.connect
import app.ui.startMain
import app.ui.waitUntil
import odoo.OdooServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 4: a new lead saved while Odoo is unreachable waits in the outbox, the outbox job is scheduled, and it is sent once Odoo answers ("Saved to Odoo"). */
@RunWith(RobolectricTestRunner::class)
class OfflineOutboxTest {

    @Test
    fun aLeadSavedOfflineWaitsInTheOutboxAndIsSentWhenOdooIsBack() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val first = OdooServer(0)
        first.start()
        connect(first)
        val port = first.port()

        // Home's "New lead" opens the lead form.
        val activity = startMain()
        val root = activity.window.decorView
        assertTrue(clickText(root, "New lead"))
        var shown = waitUntil(activity, 20) { t -> t.contains("Save to Odoo") }
        val name = fieldUnder(root, "Opportunity")
        assertNotNull(shown.toString(), name)
        name!!.setText("Warehouse racking quote")
        waitUntil(activity, 1) { false }
        first.stop()

        assertTrue(clickText(root, "Save to Odoo"))
        shown = waitUntil(activity, 30) { t -> t.any { it.startsWith("No connection") } }
        assertTrue(shown.toString(), shown.contains("No connection - saved on the phone and sent when Odoo is reachable."))
        val queued = AppContainer.outboxQueue.all().filter { it.title == "Warehouse racking quote" }
        assertEquals(queued.toString(), 1, queued.size)
        assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(2923))

        val back = OdooServer(port)
        back.start()
        try {
            fun status() = AppContainer.outboxQueue.all().first { it.id == queued[0].id }.status
            val until = System.currentTimeMillis() + 40_000
            while (System.currentTimeMillis() < until && status() != ItemStatus.DONE) waitUntil(activity, 1) { false }
            assertEquals(ItemStatus.DONE, status())
            val leads = SessionManager.client().searchRead("crm.lead",
                JSONArray().put(JSONArray().put("name").put("=").put("Warehouse racking quote")), listOf("name"))
            assertEquals(1, leads.length())
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            assertTrue(posted.any { it.extras.getString(Notification.EXTRA_TITLE) == "Saved to Odoo" })
        } finally {
            back.stop()
        }
    }

    /** The input of the form row labelled [label]. */
    private fun fieldUnder(view: View, label: String): EditText? {
        if (view is LinearLayout && view.childCount >= 2 && (view.getChildAt(0) as? TextView)?.text?.toString()?.removeSuffix(" *") == label) {
            edit(view.getChildAt(1))?.let { return it }
        }
        return if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { fieldUnder(view.getChildAt(it), label) } else null
    }

    private fun edit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { edit(view.getChildAt(it)) }
        else -> null
    }
}
