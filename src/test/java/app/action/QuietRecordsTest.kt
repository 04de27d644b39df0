package app.action

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.capture.model.OdooClient
import app.ui.clickText
import app.ui.connect
import app.ui.startMain
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The home tile "Quiet records" lists the leads with no next step, and Archive on one archives it in Odoo. */
@RunWith(RobolectricTestRunner::class)
class QuietRecordsTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun quietLeadIsListedAndArchivedInOdoo() {
        connect(odoo)
        val activity = startMain()
        val root = activity.window.decorView
        assertTrue(clickText(root, "Quiet records"))
        var texts = waitUntil(activity, 20) { t -> t.any { it.startsWith("Nothing has gone quiet") || it.contains("Swipe a row") || it == "Could not load" } }
        // Everyone's records: the seed's lead without an activity belongs to another salesperson.
        val show = findText(root) { it.startsWith("Show") }
        clickable(show!!)!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        texts = waitUntil(activity, 20) { t -> t.any { it.contains("Swipe a row") } }
        assertTrue(texts.toString(), texts.contains("Globex"))
        clickable(findText(root) { it == "Archive" }!!)!!.performClick()
        texts = waitUntil(activity, 20) { t -> !t.contains("Globex") }
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", OdooSetting.KEY)
        client.authenticate()
        assertEquals(false, client.read("crm.lead", listOf(2), listOf("active")).getJSONObject(0).getBoolean("active"))
    }

    private fun findText(view: View, match: (String) -> Boolean): TextView? = when (view) {
        is TextView -> view.takeIf { match(it.text.toString()) }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), match) }
        else -> null
    }

    private fun clickable(view: View): View? = if (view.hasOnClickListeners()) view else (view.parent as? View)?.let { clickable(it) }
}
