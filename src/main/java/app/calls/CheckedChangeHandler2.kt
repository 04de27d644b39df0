package app.calls

import android.widget.CompoundButton
import android.view.View
import android.widget.LinearLayout
import app.capture.model.ChoiceItem
import app.velmelor.ToggleItem
import app.velmelor.updateItem
import app.rules.SmartRule
import app.ui.MyDayPage
import app.ui.OptionsForm
import app.ui.RuleEditor
import app.ui.ToggleListPage

/**
 * The kinds of [CheckedChangeHandler] that no caller builds, moved here unchanged so
 * CheckedChangeHandler compiles without the classes they name.
 */
class CheckedChangeHandler2(
    val target: Any,
    val kind: Int,
    val item: Any,
) : CompoundButton.OnCheckedChangeListener {

    @Suppress("UNCHECKED_CAST")
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (kind) {
            3 -> {
                val onToggle = target as (Boolean) -> Unit
                val page = item as MyDayPage
                onToggle(checked)
                // The toggle callback runs before the reload.
                page.load(true)
            }
            4 -> {
                val page = target as ToggleListPage
                val entry = item as ToggleItem
                // The change is stored before the page refreshes.
                page.store.updateItem(entry.id, enabled = checked)
                page.refresh()
            }
            5 -> {
                val form = target as OptionsForm
                val row = item as LinearLayout
                form.detailsShown = checked
                row.visibility = if (checked) View.VISIBLE else View.GONE
            }
            6 -> {
                val editor = target as RuleEditor
                val rule = item as SmartRule
                // A new list is built with only the matching rule's enabled flag changed. The
                // others stay as they were.
                val rules = (editor.rules as List<SmartRule>).map {
                    if (it.id == rule.id) it.copy(enabled = checked) else it
                }
                editor.applyRules(if (checked) "Rule on." else "Rule off.", rules)
            }
            else -> {
                // Every kind other than 0 to 6 lands here.
                val dialog = target as SelectionDialog
                val choice = item as ChoiceItem
                val selected = dialog.selected as LinkedHashSet<Any?>
                // The callback gets a copy, so later ticks do not change a set it already holds.
                // The LinkedHashSet keeps selection order.
                if (checked) selected.add(choice.id) else selected.remove(choice.id)
                (dialog.onChange as (Set<Any?>) -> Unit)((dialog.selected as LinkedHashSet<Any?>).toSet())
            }
        }
    }
}
