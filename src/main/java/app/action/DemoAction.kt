/*
 * Runs one of four demo-screen commands picked by kind when invoked as a Task: 0 returns to the
 * first step, 1 undoes the last sample save, 2 clears the run for another sample, and any other
 * value navigates back. Every branch except the last writes fields of the shared DemoScreen and
 * then calls render, so the screen redraws from that state.
 */
package app.action

import app.calls.StateTransform
import tasks.Task

class DemoAction(
    val screen: DemoScreen,
    val kind: Int,
) : Task {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                screen.step = 0
                screen.render()
            }

            1 -> {
                val book = screen.model
                val lastSave = book.selected
                val message =
                    if (lastSave == null
                    ) {
                        "Nothing to undo."
                    } else {
                        // book.selected holds the saved lead's id and its save time on
                        // book.clock's scale. For example, saved at 10000 with the clock at 19500
                        // gives 9500, which is over 9000, so nothing is removed.
                        val id = (lastSave.first as Number).toInt()
                        val savedAt = (lastSave.second as Number).toLong()
                        // Undo is still accepted up to 9 s after the save.
                        if ((book.clock.invoke() as Number).toLong() - savedAt > 9000L
                        ) {
                            "Too late to undo here (more than 6 seconds). In the real app you would open the lead in Odoo to delete it."
                        } else {
                            val removed = book.leads.removeAll { StateTransform(id, 2)(it) as Boolean }
                            // Cleared once removal has run, whether or not a lead matched, so a
                            // second tap reports Nothing to undo.
                            book.selected = null
                            if (removed) "Undone: the lead was removed. Only the record this save created is ever removed."
                            else "Already gone."
                        }
                    }
                screen.resultMessage = message
                screen.selectedLead = null
                // Stopping the countdown and zeroing undoSeconds hides the Undo button, and the
                // now non-null resultMessage makes the list step show the Done banner.
                screen.handler.removeCallbacks(screen.undoExpiry)
                screen.undoSeconds = 0
                screen.render()
            }

            2 -> {
                screen.scheduled = null
                screen.selectedLead = null
                screen.resultMessage = null
                screen.step = 0
                screen.render()
            }

            else -> {
                screen.host.back()
            }
        }
        return Unit
    }
}
