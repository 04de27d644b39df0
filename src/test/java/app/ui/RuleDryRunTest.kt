package app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: Home's "Checks and rules" opens the rules; a new rule's Test runs it on a sample message; its switches are saved. */
@RunWith(RobolectricTestRunner::class)
class RuleDryRunTest {

    @Test
    fun newRuleDryRunReportsItFires() {
        val activity = startMain()
        assertTrue(clickText(activity.window.decorView, "Checks and rules"))
        shadowOf(Looper.getMainLooper()).idle()
        val rules = activity.screenStack.last() as AssistSettingsPage
        RuleEditHandler(rules, 2).apply(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.last() is RuleEditor)
        val root = activity.window.decorView
        val inputs = edits(root)
        inputs.first { it.hint?.toString() == "price, quotation, rate" }.setText("price")
        inputs.first { it.hint?.toString() == "Hot, Solar" }.setText("Hot")
        inputs.first { it.hint?.toString() == "Need price for 10 kW solar urgently" }.setText("Need price for 10 kW solar")
        assertTrue(clickText(root, "Test"))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = texts(root)
        assertTrue(shown.toString(), shown.any { it.contains("\"New rule\" fires") && it.contains("Hot") })
    }

    /** Turning "Checks before saving" off on the same page is kept in the smart preferences. */
    @Test
    fun checksSwitchIsSaved() {
        val activity = startMain()
        assertTrue(clickText(activity.window.decorView, "Checks and rules"))
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        fun checks() = switches(root).first { it.contentDescription == "Checks before saving: All" }
        assertTrue(checks().isChecked)
        checks().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The page is drawn again from the saved preferences.
        assertFalse(checks().isChecked)
    }

    private fun switches(view: View): List<Switch> = when (view) {
        is Switch -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { switches(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
