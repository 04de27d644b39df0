package outbox

import app.capture.model.CapturePlan
import app.capture.model.OdooModels
import app.capture.model.SessionManager
import app.capture.model.SourceInfo
import app.ui.idleUntil
import app.ui.startOutboxJob
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import javax.crypto.KeyGenerator

/** The system starts the outbox job in a fresh process (the container not built yet): the job sends what waits. */
@RunWith(RobolectricTestRunner::class)
class OutboxJobStartTest {

    @Test
    fun theJobOnAFreshProcessSendsTheWaitingEntry() {
        val app = RuntimeEnvironment.getApplication()
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val odoo = OdooServer(0).apply { start() }
        try {
            OdooSetting.pointAt(app, odoo)
            // An earlier process queued a lead while Odoo could not be reached (the outbox's own folder, files/wpe/outbox).
            val plan = CapturePlan(planId = "t52job01", type = OdooModels.leadModel, values = mapOf("name" to "Feed pump overhaul at Dahej"),
                source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin",
                    originalText = "Feed pump overhaul at Dahej", manual = false),
                data = null, followUp = null)
            OutboxStore(File(app.filesDir, "wpe/outbox")).enqueue(plan, null, "No connection", false, null)
            assertFalse(AppContainer.initialized)
            startOutboxJob()
            val leads = { SessionManager.client().searchRead("crm.lead", JSONArray().put(JSONArray().put("name").put("=").put("Feed pump overhaul at Dahej")), listOf("id")).length() }
            idleUntil { leads() == 1 }
            assertEquals(1, leads())
        } finally {
            odoo.stop()
        }
    }
}
