package outbox

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import app.capture.model.CapturePlan
import app.capture.model.FreshSession
import app.capture.model.OdooModels
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import app.capture.model.SourceInfo
import app.tasks.ResultHandler
import app.ui.startOutboxJob
import com.synoria.capture.OdooSetting
import com.synoria.capture.data.OutboxJobService
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 4: the outbox job (2923) sends the queued saves, posts "Saved to Odoo", and flags an entry whose screenshot is gone for the user. */
@RunWith(RobolectricTestRunner::class)
class OutboxJobTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    private fun plan(id: String, name: String, shot: ByteArray?) = CapturePlan(
        planId = id, type = OdooModels.leadModel, values = mapOf("name" to name),
        source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin", originalText = name, manual = false),
        data = shot, followUp = null,
    )

    @Test
    fun theJobSendsTheQueueAndFlagsAnEntryItCannotSend() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val queue = AppContainer.outboxQueue
        val good = plan("t4job01", "Crane hire for June", null)
        val broken = plan("t4job02", "Site photos for the crane", byteArrayOf(1, 2, 3))
        // Queued earlier, while Odoo could not be reached.
        assertTrue(queue.enqueue(good, null, "No connection", false, null) != null && queue.enqueue(broken, null, "No connection", false, null) != null)
        // The queued screenshot is gone (storage cleaned) before the job runs.
        val shots = OutboxStore::class.java.getDeclaredField("shotsDir").apply { isAccessible = true }.get(queue) as File
        assertTrue(File(shots, queue.all().first { it.planId == broken.planId }.id + ".jpg").delete())

        OutboxJobScheduler.scheduleJob(app)
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(2923)!!
        assertEquals(OutboxJobService::class.java.name, job.service.className)
        // The system starts the job once a network is there.
        startOutboxJob()
        fun status(p: CapturePlan) = queue.all().first { it.planId == p.planId }.status
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until && (status(good) != ItemStatus.DONE || status(broken) != ItemStatus.ATTENTION)) Thread.sleep(200)

        assertEquals(ItemStatus.DONE, status(good))
        assertEquals(ItemStatus.ATTENTION, status(broken))
        val leads = SessionManager.client().searchRead("crm.lead",
            JSONArray().put(JSONArray().put("description").put("ilike").put(SaveHelper.buildTag("main", good))), listOf("name"))
        assertEquals(1, leads.length())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString(Notification.EXTRA_TITLE) == "Saved to Odoo" })
    }

    @Test
    fun aSentBackgroundSaveDeletesItsDraftAndOneItCannotSendKeepsIt() {
        val queue = AppContainer.outboxQueue
        val now = System.currentTimeMillis()
        // Two kept drafts, resumed and saved in the background: the app's handler queues each plan with its cleanup.
        fun draft(name: String) = AppContainer.repository.saveDraft(DraftData("", "lead", mapOf("name" to name), emptyMap(), name, "Mail", now, null, false, now, now, false, false), null)!!.id
        val good = plan("t4job03", "Scaffolding for Block C", null)
        val broken = plan("t4job04", "Site photos of Block C", byteArrayOf(1, 2, 3))
        val goodDraft = draft("Scaffolding for Block C")
        val brokenDraft = draft("Site photos of Block C")
        val handler = AppContainer.resultHandlerLazy.value as ResultHandler
        assertTrue(handler.handlePlan(good, BgCleanup("s-t4job03", goodDraft, null)) != null && handler.handlePlan(broken, BgCleanup("s-t4job04", brokenDraft, null)) != null)
        val shots = OutboxStore::class.java.getDeclaredField("shotsDir").apply { isAccessible = true }.get(queue) as File
        assertTrue(File(shots, queue.all().first { it.planId == broken.planId }.id + ".jpg").delete())

        startOutboxJob()
        fun status(p: CapturePlan) = queue.all().first { it.planId == p.planId }.status
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until && (status(good) != ItemStatus.DONE || status(broken) != ItemStatus.ATTENTION)) Thread.sleep(200)

        assertEquals(ItemStatus.ATTENTION, status(broken))
        val leads = SessionManager.client().searchRead("crm.lead",
            JSONArray().put(JSONArray().put("description").put("ilike").put(SaveHelper.buildTag("main", good))), listOf("name"))
        assertEquals(1, leads.length())
        val drafts = AppContainer.repository.loadDrafts().map { it.id }
        assertFalse(goodDraft in drafts)
        assertTrue(brokenDraft in drafts)
    }
}
