package app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: Home's "Checks and rules" opens the rules; a new rule's Test runs it on a sample message. */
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

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
