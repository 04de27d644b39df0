/*
 * One dialog click listener whose kind decides how target and argument are cast and how the tapped
 * position is used. Kinds 0 to 2 pick an item from argument by position and pass it on. Kind 3
 * removes a rule from a list. Any other kind launches a mark-lost job for one lead row.
 */
package app.ui

import android.content.DialogInterface
import app.form.FieldSpec
import kotlinx.coroutines.launch
import app.action.LeadCallback as LeadChange
import app.action.QuietScreen
import app.activity2.LeadRow
import app.rules.SmartRule
import services.ActionStep
import app.ui.AssistSettingsPage as RuleEditor

class ItemClickHandler(
    val target: Any,
    val kind: Int,
    val argument: Any,
) : DialogInterface.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(di: DialogInterface, i: Int) {
        // In kinds 0 to 2, argument must hold more than i items or the lookup throws. Kind 3 and
        // the else branch ignore i.
        when (kind) {
            0 -> (target as SettingsGroupPage).onFieldTapped((argument as ArrayList<FieldSpec>)[i])
            // Only the second member of the chosen pair is passed to the picker.
            1 -> (target as ValuePicker).onValuePicked((argument as List<Pair<*, *>>)[i].second)
            2 -> (target as (Any?) -> Any?).invoke((argument as List<Any?>)[i])
            3 -> {
                val editor = target as RuleEditor
                val rule = argument as SmartRule
                // The rule is matched by id. The filtered list is new and is handed to
                // showImportResult together with the deleted rule's name.
                val remaining = (editor.rules as List<SmartRule>).filterNot { r -> r.id == rule.id }
                editor.showImportResult("Deleted \"${rule.ruleName}\".", remaining)
            }
            else -> {
                val screen = target as QuietScreen
                val row = argument as LeadRow
                val change = LeadChange(row, 1)
                val step = ActionStep(7)
                // The job runs on the host's scope, so it lives beyond this click callback.
                screen.host.scope.launch(block = LeadActionJob(screen, null, "Marked lost", step, change, row))
            }
        }
    }
}
