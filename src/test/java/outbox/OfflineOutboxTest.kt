package outbox

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import app.actions.SaveStatus
import app.capture.model.CapturePlan
import app.capture.model.OdooModels
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import app.capture.model.SourceInfo
import app.dispatch.OdooSyncHelper
import app.dispatch.SaveDispatcher
import app.capture.model.FreshSession
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 4: a save made while Odoo is unreachable waits in the outbox, is sent once Odoo answers, and "Saved to Odoo" is posted. */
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
        val helper = OdooSyncHelper(0, SaveDispatcher(SessionManager.client(), plans, AppContainer.outboxQueue))
        val outcome = helper.submit("c1", plan)
        assertEquals(outcome.toString(), SaveStatus.QUEUED, outcome.status)
        assertEquals(listOf(ItemStatus.WAITING), AppContainer.outboxQueue.all().filter { it.planId == plan.planId }.map { it.status })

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
}
