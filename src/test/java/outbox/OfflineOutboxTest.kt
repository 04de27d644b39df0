package outbox

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Looper
import app.capture.model.SessionManager
import app.actions.SaveStatus
import app.capture.model.CapturePlan
import app.capture.model.OdooModels
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SourceInfo
import app.capture.model.FreshSession
import app.dispatch.OdooSyncHelper
import app.dispatch.SaveDispatcher
import app.ui.clickText
import app.ui.connect
import app.ui.fieldUnder
import app.ui.idleUntil
import app.ui.openBlank
import app.ui.simpleField
import app.ui.startMain
import app.ui.texts
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import java.io.File
import java.time.Duration
import odoo.OdooServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 4: a save made while Odoo is unreachable waits in the outbox (the form's queue path: SaveDispatcher, SyncQueuer, OdooAdapter.submitPlan), job 2923 is scheduled, and it is sent once Odoo answers ("Saved to Odoo"). */
@RunWith(RobolectricTestRunner::class)
class OfflineOutboxTest {

    @Test
    fun aCaptureQueuedOfflineIsSentWhenOdooIsBack() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FreshSession.bind()
        val first = OdooServer(0)
        first.start()
        OdooSetting.pointAt(app, first)
        val port = first.port()
        first.stop()

        val plan = CapturePlan(
            planId = "t4offline1",
            type = OdooModels.leadModel,
            values = mapOf("name" to "Warehouse racking quote"),
            source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin",
                originalText = "Racking for the new warehouse", manual = false),
            data = null,
            followUp = null,
        )
        val plans = PlanStore(File(app.filesDir, "plans").apply { mkdirs() })
        val helper = OdooSyncHelper(0, SaveDispatcher(SessionManager.client(), plans))
        val outcome = helper.submit("c1", plan)
        assertEquals(outcome.toString(), SaveStatus.QUEUED, outcome.status)
        assertEquals(1, AppContainer.outboxQueue.all().filter { it.planId == plan.planId }.size)
        assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(2923))

        val back = OdooServer(port)
        back.start()
        try {
            AppContainer.outboxSettings.kick()
            val until = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < until &&
                AppContainer.outboxQueue.all().first { it.planId == plan.planId }.status != ItemStatus.DONE) Thread.sleep(200)
            assertEquals(ItemStatus.DONE, AppContainer.outboxQueue.all().first { it.planId == plan.planId }.status)
            val marker = SaveHelper.buildTag("main", plan)
            val leads = SessionManager.client().searchRead("crm.lead",
                JSONArray().put(JSONArray().put("description").put("ilike").put(marker)), listOf("name"))
            assertEquals(1, leads.length())
            assertEquals("Warehouse racking quote", leads.getJSONObject(0).getString("name"))
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            assertTrue(posted.any { it.extras.getString(Notification.EXTRA_TITLE) == "Saved to Odoo" })
        } finally {
            back.stop()
        }
    }

    /** The simple form shown while Odoo is away keeps what is typed, asks for the title, and its queued lead reaches Odoo once it is back. */
    @Test
    fun theSimpleFormsLeadQueuedOfflineReachesOdooWithWhatWasTyped() {
        FreshSession.bind()
        val first = OdooServer(0).apply { start() }
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), first)
        first.stop()
        val activity = startMain()
        val root = activity.window.decorView
        assertTrue(clickText(root, "Drafts"))
        waitUntil(activity, 30) { t -> t.any { it.startsWith("Odoo's own form could not be loaded") } }
        assertTrue(clickText(root, "Save to Odoo"))
        assertTrue(texts(root).toString(), texts(root).contains("Problem: Please fill this in."))
        // The simple form's rows: the label beside (or above) its input.
        simpleField(root, "Lead title *").setText("Cold room panels for Vapi")
        simpleField(root, "Email").setText("ops@frostline.in")
        simpleField(root, "Phone").setText("+91 98200 11223")
        // The selections show labels and save values (type left to Odoo).
        assertTrue(clickText(root, "Low") && clickText(root, "High"))
        assertTrue(clickText(root, "Save to Odoo"))
        val queued = waitUntil(activity, 30) { t -> t.any { it.startsWith("No connection") } }
        assertTrue(queued.toString(), simpleField(root, "Email").isShown)
        val back = OdooServer(first.port()).apply { start() }
        try {
            AppContainer.outboxSettings.kick()
            val until = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < until && AppContainer.outboxQueue.all().any { it.status != ItemStatus.DONE }) Thread.sleep(200)
            val leads = SessionManager.client().searchRead("crm.lead",
                JSONArray().put(JSONArray().put("name").put("=").put("Cold room panels for Vapi")), listOf("email_from", "phone", "priority", "type"))
            assertEquals(AppContainer.outboxQueue.all().toString(), 1, leads.length())
            assertEquals("ops@frostline.in", leads.getJSONObject(0).getString("email_from"))
            assertEquals("+91 98200 11223", leads.getJSONObject(0).getString("phone"))
            assertEquals("2 opportunity", leads.getJSONObject(0).let { it.getString("priority") + " " + it.getString("type") })
        } finally {
            back.stop()
        }
    }

    /** A lead saved from Odoo's own form while Odoo is away keeps what only that form holds (Expected Revenue) once Pending saves → Try all again sends it. */
    @Test
    fun aQueuedLeadFromOdoosOwnFormKeepsItsExpectedRevenue() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val first = OdooServer(0).apply { start() }
        connect(first)
        OdooSetting.saving(RuntimeEnvironment.getApplication(), false)
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        var back: OdooServer? = null
        try {
            // A blank lead in the sheet (the Lead chip is the step after the manual capture), then Odoo's own form.
            val panel = openBlank(service.get(), "lead")
            val root = panel.root!!
            idleUntil { fieldUnder(root, "Opportunity") != null }
            assertTrue(clickText(root, "Show all fields"))
            fieldUnder(root, "Opportunity")!!.setText("Solar carport for Nisha Rao")
            fieldUnder(root, "Email")!!.setText("nisha@brightpark.in")
            fieldUnder(root, "Expected Revenue")!!.setText("2150000")
            first.stop()
            assertTrue(clickText(root, "Save"))
            idleUntil { "Saved offline" in texts(root) }
            back = OdooServer(first.port()).apply { start() }
            assertTrue(texts(root).toString(), clickText(root, "Pending saves") && clickText(root, "Try all again"))
            val leads = { SessionManager.client().searchRead("crm.lead",
                JSONArray().put(JSONArray().put("name").put("=").put("Solar carport for Nisha Rao")), listOf("email_from", "expected_revenue")) }
            idleUntil { leads().length() == 1 }
            assertEquals(AppContainer.outboxQueue.all().toString(), "nisha@brightpark.in 2150000.0",
                leads().getJSONObject(0).let { it.getString("email_from") + " " + it.getDouble("expected_revenue") })
        } finally {
            service.destroy()
            back?.stop()
        }
    }
}
