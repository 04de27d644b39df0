/*
 * Routes every compound button's checked change through one listener whose integer kind decides
 * how the untyped target and item are cast and what the toggle changes: lead selection in a note
 * composer, a launcher switch, a day page reload, a toggle list entry, a details row, a rule's
 * enabled flag or a selection dialog's chosen ids. The lead cases work as a pair around the
 * composer's busy flag, so that syncing the header box in one case does not trigger the select-all
 * logic of the other.
 */
package app.calls

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import app.capture.model.ChoiceItem
import app.velmelor.ToggleItem
import app.velmelor.updateItem
import app.menu.AppEntry
import app.rules.SmartRule
import app.ui.HelpScreen
import app.ui.MyDayPage
import app.ui.OptionsForm
import app.ui.RuleEditor
import app.ui.ToggleListPage

/** One checked-change listener shared by several screens; [kind] selects what a toggle does with
 *  [target] and [item]. */
class CheckedChangeHandler(
    val target: Any,
    val kind: Int,
    val item: Any,
) : CompoundButton.OnCheckedChangeListener {

    @Suppress("UNCHECKED_CAST")
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        // A kind whose target or item is of another type throws ClassCastException only when the
        // button is toggled; any kind outside 0 to 6 is treated as a selection dialog.
        when (kind) {
            0 -> {
                // Tick or untick one lead, then sync the header box: ticked when every open lead is selected.
                val box = target as NoteComposer
                val match = item as LookupMatch
                val model = box.model
                val key = CallDetails.keyOf(match)
                val keys = model.keys
                // Keys are kept rather than match objects, so a lead stays selected for as long as
                // its key is in the set.
                if (checked) keys.add(key) else keys.remove(key)
                val header = box.headerBox
                if (header != null) {
                    val open = model.lookup.matches.filter { it.kind == ResultKind.LEAD && it.open }
                    // Setting isChecked from code fires the header's own listener; busy makes case
                    // 1 skip, so the sync does not select or clear every lead.
                    box.busy = true
                    // With three open leads of which two are selected, the header ends unticked;
                    // with no open leads it is always unticked.
                    header.isChecked = open.isNotEmpty() && open.all { CallDetails.keyOf(it) in keys }
                    box.busy = false
                }
                box.updateLogPreview()
            }
            1 -> {
                // Header box: select or clear all open leads; skipped while case 0 sets the box itself.
                val box = target as NoteComposer
                val row = item as LinearLayout
                if (!box.busy) {
                    val model = box.model
                    val keys = model.keys
                    val open = model.lookup.matches.filter { it.kind == ResultKind.LEAD && it.open }
                        .map { CallDetails.keyOf(it) }
                    // Only open leads are added or removed; selected keys of other matches stay
                    // untouched.
                    if (checked) keys.addAll(open) else keys.removeAll(open.toSet())
                    // Posted, so the per-lead boxes are refilled after this callback returns
                    // instead of while the header is still changing.
                    row.post { box.fillRecordChecks(row) }
                    box.updateLogPreview()
                }
            }
            2 -> {
                val editor = target as HelpScreen
                val entry = item as AppEntry
                // The app's launcher switch: saved as enabled[id], and the screen redraws.
                editor.updateLauncher { it.copy(enabled = it.enabled + (entry.id to checked)) }
            }
            3 -> {
                val onToggle = target as (Boolean) -> Unit
                val page = item as MyDayPage
                // The callback runs before the reload, so load(true) already sees the new value.
                onToggle(checked)
                page.load(true)
            }
            4 -> {
                val page = target as ToggleListPage
                val entry = item as ToggleItem
                // The store is updated first, so refresh() redraws from the saved state.
                page.store.updateItem(entry.id, enabled = checked)
                page.refresh()
            }
            5 -> {
                val form = target as OptionsForm
                val row = item as LinearLayout
                form.detailsShown = checked
                // GONE also drops the row's space from the layout.
                row.visibility = if (checked) View.VISIBLE else View.GONE
            }
            6 -> {
                val editor = target as RuleEditor
                val rule = item as SmartRule
                // Only the rule with the same id changes; if none matches, the list is applied
                // unchanged with the same message.
                val rules = (editor.rules as List<SmartRule>).map {
                    if (it.id == rule.id) it.copy(enabled = checked) else it
                }
                editor.applyRules(if (checked) "Rule on." else "Rule off.", rules)
            }
            else -> {
                val dialog = target as SelectionDialog
                val choice = item as ChoiceItem
                // The live set is changed in place, and the callback below gets a copy, not the
                // set itself.
                val selected = dialog.selected as LinkedHashSet<Any?>
                if (checked) selected.add(choice.id) else selected.remove(choice.id)
                (dialog.onChange as (Set<Any?>) -> Unit)((dialog.selected as LinkedHashSet<Any?>).toSet())
            }
        }
    }
}
