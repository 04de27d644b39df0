package app.dispatch

import app.calls.CallHost
import app.calls.LookupStatus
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

/** Job 6: a caller's number is looked up in Odoo (OdooHelper2.lookupNumber through the call host). */
@RunWith(RobolectricTestRunner::class)
class CallerLookupTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun aCallersNumberFindsThePartnerWithThatPhone() {
        val result = CallHost(RuntimeEnvironment.getApplication()).binding.lookup("+91 98250 11111")

        assertTrue(result.toString(), result.matches.any { it.name == "Kiran Traders" })
        assertEquals(result.toString(), LookupStatus.FOUND, result.status)
    }
}
