/*
 * Routes one value into a NoteComposer by mode. Modes 0 to 2 replace one text field of followUp,
 * mode 3 posts a SaveAction to the main thread, and any other mode toggles the call line and
 * refreshes the log preview.
 */
package app.calls

import app.odoo.sync2.OdooAdapter

class LeadFieldSetter(
    val context: NoteComposer,
    val mode: Int
) : Function1<Any, Unit> {
    override fun invoke(p1: Any): Unit {
        when (mode) {
            0 -> {
                // copy swaps in a new followUp that changes only this field and keeps the others.
                context.model.followUp = context.model.followUp.copy(summary = (p1 as String))
            }
            1 -> {
                context.model.followUp = context.model.followUp.copy(dateText = (p1 as String))
            }
            2 -> {
                context.model.followUp = context.model.followUp.copy(timeText = (p1 as String))
            }
            3 -> {
                OdooAdapter.postToMainThread(SaveAction(context, (p1 as String), 1))
            }
            else -> {
                context.model.showCallLine = (p1 as Boolean)
                context.updateLogPreview()
            }
        }
    }
}
