package app.dispatch

import app.capture.model.FreshSession
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 8, health check: the Odoo reading of the health report (AppServices.odooHealth) for the
 * connection saved to the stand-in. The Google Tasks sync cannot run here: sign-in first asks
 * Google Play services, which Robolectric's device lacks, so every sync stops at that check.
 */
@RunWith(RobolectricTestRunner::class)
class OdooHealthTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun theHealthReportSeesTheConfiguredLocalOdoo() {
        val app = RuntimeEnvironment.getApplication()
        val health = AppServices2(app, lazy { null }, lazy { null }, lazy { null }).odooHealth()

        assertTrue(health.toString(), health.configured)
        assertEquals(health.toString(), "local-test", health.hostKind)
        assertEquals(health.toString(), 6, health.hostFingerprint.length)
    }
}
