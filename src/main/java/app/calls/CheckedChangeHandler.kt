package app.calls

import android.widget.CompoundButton
import android.widget.LinearLayout
import app.menu.AppEntry
import app.ui.HelpScreen

/** One checked-change listener shared by several screens; [kind] selects what a toggle does with
 *  [target] and [item]. Kinds 3-6 and above (no caller builds them) stand in CheckedChangeHandler2. */
class CheckedChangeHandler(
    val target: Any,
    val kind: Int,
    val item: Any,
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Each kind expects its own target and item types. A mismatched pair throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (kind) {
            0 -> {
                // Tick or untick one lead, then sync the header box: ticked when every open lead is selected.
                val box = target as NoteComposer
                val match = item as LookupMatch
                val model = box.model
                val key = CallDetails.keyOf(match)
                val keys = model.keys
                if (checked) keys.add(key) else keys.remove(key)
                val header = box.headerBox
                if (header != null) {
                    val open = model.lookup.matches.filter { it.kind == ResultKind.LEAD && it.open }
                    // busy stops the header's own listener (case 1) from selecting or clearing
                    // every open lead when the header is set here.
                    box.busy = true
                    // With no open leads the header stays unticked.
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
                    if (checked) keys.addAll(open) else keys.removeAll(open.toSet())
                    // Posted, so it runs after this callback returns.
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
        }
    }
}
