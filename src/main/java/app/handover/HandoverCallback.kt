/*
 * Delivers the outcome of a background call to views; the mode fixes what the two constructor
 * values and the two arguments mean. Mode 0 finishes a handover: it clears the busy flag that
 * HandoverStarter set and shows the message in the positive or negative color. Any other mode
 * finishes creating an item in a TagSearchView, either adding it or restoring the label and
 * showing the error.
 */
package app.handover

import android.widget.TextView
import app.capture.model.IdNameRecord
import app.ui.TagSearchView
import app.ui3.ThemeColors
import kotlin.jvm.internal.Ref

class HandoverCallback(
    private val first: Any?,
    private val label: TextView,
    private val second: Any?,
    private val mode: Int
) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        when (mode) {
            0 -> {
                // Values of another type than the mode expects make these casts throw
                // ClassCastException.
                val busy = first as Ref.BooleanRef
                val colors = second as ThemeColors
                val ok = p1 as Boolean
                val msg = p2 as String
                busy.element = false
                label.text = msg
                label.setTextColor(if (ok) colors.positive else colors.negative)
                label.announceForAccessibility(msg)
            }

            else -> {
                val picker = first as TagSearchView
                val query = second as String
                val created = p1 as IdNameRecord?
                val error = p2 as String?
                picker.creating = false
                // It updates views, so under Android's rules it has to run on the main thread.
                if (created != null) {
                    picker.addItem(created)
                } else {
                    label.text = "Create \"" + query + "\""
                    picker.setError(error ?: "Odoo did not create it.")
                }
            }
        }
    }
}
