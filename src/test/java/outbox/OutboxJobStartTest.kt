package outbox

import app.capture.model.SessionManager
import app.ui.idleUntil
import app.ui.queueEarlierSave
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

/** The system starts the outbox job in a fresh process (the container not built yet): the job sends what waits. */
@RunWith(RobolectricTestRunner::class)
class OutboxJobStartTest {

    @Test
    fun theJobOnAFreshProcessSendsTheWaitingEntry() {
        val app = RuntimeEnvironment.getApplication()
        val odoo = OdooServer(0).apply { start() }
        try {
            OdooSetting.pointAt(app, odoo)
            // An earlier process queued a lead while Odoo could not be reached.
            queueEarlierSave("Feed pump overhaul at Dahej")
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
