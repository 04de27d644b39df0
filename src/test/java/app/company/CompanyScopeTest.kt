package app.company

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.calls.StateTransform
import app.capture.model.CapturePlan
import app.capture.model.FreshSession
import app.capture.model.Mode
import app.capture.model.OdooModels
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import app.capture.model.SourceInfo
import app.ui.clickText
import app.ui.startMain
import app.ui3.CompanyFilterView
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 1: the company picked in the home screen's company field is the company Odoo files the next save under. */
@RunWith(RobolectricTestRunner::class)
class CompanyScopeTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    private fun field(v: View): CompanyFilterView? = v as? CompanyFilterView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    @Test
    fun aCompanyPickedOnHomeScopesTheNextSave() {
        val app = RuntimeEnvironment.getApplication()
        SessionManager.getStore().notifyListeners(Mode.CONNECTED)
        CompanyRefresher.fetchCompanies().getOrThrow()
        val activity = startMain()
        field(activity.window.decorView)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(shadowOf(app).latestPopupWindow.contentView, "Synoria Exports"))
        assertEquals(2, CompanyContext.getCompanyId())

        val plan = CapturePlan(
            planId = "t1scope1", type = OdooModels.leadModel, values = mapOf("name" to "Export pallets order"),
            source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin",
                originalText = "Pallets for the export order", manual = false),
            data = null, followUp = null,
        )
        val steps = SaveHelper.save(SessionManager.client(), plan, PlanStore(File(app.filesDir, "plans").apply { mkdirs() })) { }
        assertTrue(steps.saveSummary(), steps.allDone())
        val leads = SessionManager.client().searchRead("crm.lead",
            JSONArray().put(JSONArray().put("description").put("ilike").put(SaveHelper.buildTag("main", plan))), listOf("company_id"))
        assertEquals(2, leads.getJSONObject(0).getJSONArray("company_id").getInt(0))
    }

    @Test
    fun customWorkingDaysComeBackAfterASaveAndRestore() {
        // Working days Monday to Saturday, set through the selection's working-days change (StateTransform 12).
        val custom = StateTransform(0b0111111, 12)(CompanySelection()) as CompanySelection
        assertEquals(custom, CompanySupport.parseSelectionRules(custom.toJson()))
    }
}
