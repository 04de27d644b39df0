package app.rules

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.capture.model.FreshSession
import app.ui.AssistSettingsPage
import app.ui.clickText
import app.ui.startMain
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Rules settings: add the ready-made price rule, open it (row menu, Edit), and test it on a sample message. */
@RunWith(RobolectricTestRunner::class)
class ReadyMadeRuleTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() { odoo.stop() }

    @Test
    fun readyMadePriceRuleFiresOnAPriceEnquiryInTheEditorsTest() {
        val (activity, root) = editReadyMadeRule(1, "Price / quotation enquiry")
        edits(root).first { it.hint?.toString() == "Need price for 10 kW solar urgently" }.setText("What is your price for a 10 kW system?")
        assertTrue(clickText(root, "Test"))
        val shown = waitUntil(activity) { t -> t.any { it.startsWith("\"Price / quotation enquiry\"") } }
        assertTrue(shown.toString(), shown.any { it.startsWith("\"Price / quotation enquiry\" fires: ") })
    }

    @Test
    fun readyMadeLinkedInRuleFiresOnALinkedInCapture() {
        val (activity, root) = editReadyMadeRule(4, "From LinkedIn")
        // The rule's own source, LinkedIn, is the one picked for the sample.
        edits(root).first { it.hint?.toString() == "Need price for 10 kW solar urgently" }.setText("Saw your post about solar panels.")
        assertTrue(clickText(root, "Test"))
        val shown = waitUntil(activity) { t -> t.any { it.startsWith("\"From LinkedIn\"") } }
        assertTrue(shown.toString(), shown.any { it.startsWith("\"From LinkedIn\" fires: ") })
    }

    /** Adds the ready-made rule at [item] of Settings > Checks and rules (as the settings list opens it) and opens it (row menu, Edit). */
    private fun editReadyMadeRule(item: Int, name: String): Pair<MainActivity, View> {
        FreshSession.bind()
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        val activity = startMain()
        activity.navigateTo(AssistSettingsPage(RuleValidator.getInstance(activity.applicationContext), 2))
        val root = activity.window.decorView
        waitUntil(activity) { t -> t.any { it.startsWith("Add a ready-made rule") } }
        clickText(root, texts(root).first { it.startsWith("Add a ready-made rule") })
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(item)
        waitUntil(activity) { t -> name in t }
        assertTrue(clickText(root, name))
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0) // the row menu's Edit
        waitUntil(activity) { t -> "Test" in t }
        return activity to root
    }

    private fun texts(view: View): List<String> = app.ui.texts(view)

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
