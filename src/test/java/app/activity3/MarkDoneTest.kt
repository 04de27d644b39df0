package app.activity3

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.capture.model.OdooClient
import app.ui.TabScreen
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import odoo.OdooServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** My day lists today's Odoo activity; "Mark done" closes it in Odoo. */
@RunWith(RobolectricTestRunner::class)
class MarkDoneTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        odoo.start()
        FreshSession.bind()
    }
    @After fun stop() { odoo.stop() }

    @Test
    fun markDoneClosesTheActivityInOdoo() {
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        // The signed-in session the app keeps from its connect screen.
        SessionManager.getReadyStore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.navigateTo(TabScreen(1))
        var done: View? = null
        var more: View? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            done = byDescription(activity.window.decorView, "Mark done: ")
            more = byDescription(activity.window.decorView, "More actions for ")
            if (done != null || more != null) break
            Thread.sleep(50)
        }
        if (done == null) {
            more!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            done = byText(sheet, "Mark done")?.let { clickable(it) } ?: throw AssertionError(texts(sheet).toString())
        }
        done!!.performClick()
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        var left = -1
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            left = (client.call("mail.activity", "search_count", JSONArray().put(JSONArray())) as Number).toInt()
            if (left == 0) break
            Thread.sleep(50)
        }
        assertEquals(0, left)
        val notes = client.call("mail.message", "search_count",
            JSONArray().put(JSONArray().put(JSONArray().put("body").put("ilike").put("Activity done")))) as Number
        assertTrue(notes.toInt() == 1)
    }

    private fun byDescription(view: View, prefix: String): View? =
        if (view.contentDescription?.toString()?.startsWith(prefix) == true) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { byDescription(g.getChildAt(it), prefix) } }

    private fun byText(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { byText(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString() + "/" + view.contentDescription)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf("" + view.contentDescription)
    }

    private fun clickable(view: View): View? =
        if (view.isClickable) view else (view.parent as? View)?.let { clickable(it) }
}
