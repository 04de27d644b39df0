package app.ui

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.rules.RuleValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAlertDialog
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
        // "New: Empty rule" opens the editor for a new rule.
        assertTrue(clickDescribed(activity.window.decorView, "New: Empty rule. Tap to change."))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.last() is RuleEditor)
        val root = activity.window.decorView
        // Saved with nothing set, the rule is refused: the editor stays open with the validator's message.
        assertTrue(clickText(root, "Save rule"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.toString(), activity.screenStack.last() is RuleEditor)
        assertTrue(texts(root).toString(), texts(root).any { it.endsWith("it does not do anything yet (add a field value, tags, priority, follow-up, note or a suggestion).") })
        val inputs = edits(root)
        inputs.first { it.hint?.toString() == "price, quotation, rate" }.setText("price")
        inputs.first { it.hint?.toString() == "Hot, Solar" }.setText("Hot")
        inputs.first { it.hint?.toString() == "Need price for 10 kW solar urgently" }.setText("Need price for 10 kW solar")
        assertTrue(clickText(root, "Test"))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = texts(root)
        assertTrue(shown.toString(), shown.any { it.contains("\"New rule\" fires") && it.contains("Hot") })
    }

    @Test
    fun checksSwitchIsSaved() {
        val activity = startMain()
        assertTrue(clickText(activity.window.decorView, "Checks and rules"))
        shadowOf(Looper.getMainLooper()).idle()
        val rules = activity.screenStack.last() as AssistSettingsPage
        val runner = (rules.state as RuleValidator).runner
        assertTrue(runner.loadPrefs().quality)
        assertTrue(clickDescribed(activity.window.decorView, "Checks before saving: All"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(runner.loadPrefs().quality)
    }

    @Test
    fun rowMenuMovesDuplicatesAndDeletes() {
        val activity = startMain()
        val root = activity.window.decorView
        assertTrue(clickText(root, "Checks and rules"))
        shadowOf(Looper.getMainLooper()).idle()
        val store = (activity.screenStack.last() as AssistSettingsPage).state as RuleValidator
        for (preset in listOf(1, 3)) {
            clickText(root, texts(root).first { it.startsWith("Add a ready-made rule") })
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preset)
        }
        fun menu(row: String, option: String) {
            assertTrue(clickText(root, row))
            val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            menu.clickOnItem(menu.items.indexOf(option))
            shadowOf(Looper.getMainLooper()).idle()
        }
        menu("Urgent", "Move up")
        menu("Urgent", "Duplicate")
        menu("Price / quotation enquiry", "Delete")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val names = listOf("Urgent", "Urgent (copy)")
        assertEquals(names, store.loadRules().map { it.name })
        assertEquals(names, texts(root).filter { it.startsWith("Urgent") || it.startsWith("Price") })
    }

    private fun clickDescribed(view: View, description: String): Boolean = when {
        view.contentDescription?.toString() == description -> { view.performClick(); true }
        view is ViewGroup -> (0 until view.childCount).any { clickDescribed(view.getChildAt(it), description) }
        else -> false
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
