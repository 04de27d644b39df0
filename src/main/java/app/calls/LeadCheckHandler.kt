package app.calls

import android.widget.CompoundButton
import android.widget.LinearLayout

/**
 * The post-call sheet's lead boxes ([target] is the NoteComposer): kind 0 is one lead's box
 * ([item] its LookupMatch), kind 1 the header box that selects or clears every open lead ([item]
 * the row that holds the boxes). Were CheckedChangeHandler's kinds 0 and 1.
 */
class LeadCheckHandler(
    val target: Any,
    val kind: Int,
    val item: Any,
) : CompoundButton.OnCheckedChangeListener {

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
        }
    }
}
