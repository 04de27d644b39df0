package app.handover

import android.content.Intent
import android.content.Context
import app.capture.model.SessionManager
import app.company.CompanyRefresher
import app.util.AiSettings
import app.util.AppContextHolder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.OdooClient
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordKind
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The record panel's actions: directions to the record, and handing it to a colleague. */
@RunWith(RobolectricTestRunner::class)
class HandoverJobTest {
    private val odoo = OdooServer(0)
    private lateinit var activity: MainActivity
    private lateinit var panel: LinearLayout
    // Lead 1 of the stand-in: no address of its own, customer Kiran Traders in Ahmedabad, owned by Asha (user 1).
    private val lead = CtxRecord(kind = RecordKind.LEAD, model = "crm.lead", id = 1, title = "Kiran Traders: 500 units", companyId = 1)

    @Before
    fun setUp() {
        odoo.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        freshSession(activity.application)
        OdooSetting.pointAt(activity, odoo)
        panel = LinearLayout(activity)
    }

    @After
    fun tearDown() = odoo.stop()

    @Test
    fun directionsOpenTheCustomersAddressInAMapsApp() {
        HandoverAction(1, activity, panel, lead).invoke()
        val started = waitFor { shadowOf(activity.application).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("geo:0,0?q=Ahmedabad%2C+India", started.dataString)
        assertTrue(texts(panel).toString(), texts(panel).contains("Ahmedabad, India"))
    }

    @Test
    fun twoTapsOnAColleagueHandTheLeadOver() {
        HandoverAction(2, activity, panel, lead).invoke()
        val chip = waitFor { find(panel, "Ravi Shah") }
        // The loaded column: the heading, one chip per colleague, and the switch that moves the open activities along.
        assertTrue(texts(panel).toString(), texts(panel).containsAll(listOf("HAND OVER TO", "Move activities: Yes")))
        tap(chip)
        tap(find(panel, "Tap again: Ravi Shah")!!)
        waitFor { texts(panel).firstOrNull { it.startsWith("Handed over to Ravi Shah") } }
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        val owner = client.read("crm.lead", listOf(1), listOf("user_id")).getJSONObject(0).getJSONArray("user_id")
        assertEquals(2, owner.getInt(0))
    }

    /** Robolectric keeps the process-wide session of the tests before: bind it to this test's App again. */
    private fun freshSession(app: Context) {
        AppContextHolder.context = app
        AiSettings.sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        AiSettings.initialized = true
        SessionManager::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        CompanyRefresher.service = null
        CompanyRefresher.cachedKey = null
    }

    private fun tap(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> waitFor(get: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out; panel shows " + texts(panel))
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
