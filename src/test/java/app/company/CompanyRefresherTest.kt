package app.company

import app.capture.model.Mode
import app.capture.model.SessionManager
import app.capture.model.FreshSession
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: the signed-in user's companies are read from Odoo and kept as the account's profile. */
@RunWith(RobolectricTestRunner::class)
class CompanyRefresherTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun fetchesTheUsersCompaniesAndKeepsThemAsTheProfile() {
        // What a connect announces: the account key is read afresh and the companies refreshed.
        SessionManager.getStore().notifyListeners(Mode.CONNECTED)
        val profile = CompanyRefresher.fetchCompanies().getOrThrow()
        assertEquals(1, profile.defaultCompanyId)
        assertEquals(listOf("Synoria Demo", "Synoria Exports"), profile.companies.map { it.name }.sorted())
        CompanyContext.activeState!!.loadAccount()
        assertEquals(listOf(1, 2), CompanyContext.activeState!!.profile!!.companyIds().sorted())
    }
}
