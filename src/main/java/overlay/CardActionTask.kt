/*
 * A callable bound to one ItemCard; mode chooses which card callback runs for its item. Mode 3
 * moves the due date a day later and reports progress on the card. Mode 4 toggles the card's
 * action row.
 */
package overlay

import app.ui.LambdaDispatcher
import java.time.LocalDate

internal class CardActionTask(val context: ItemCard, val mode: Int) : () -> Unit {

    override fun invoke() {
        val context = context
        when (mode) {
            0 -> context.callbacks.onTab(context.item)
            1 -> context.callbacks.onSelect(context.item)
            2 -> context.callbacks.onReset(context.item)
            3 -> {
                val callbacks = context.callbacks
                val item = context.item
                // Used when the item has no due date: tomorrow. For example, with today as day 10,
                // a due of day 12 moves to 13, a due of day 8 moves to 11, and no due moves to 11.
                val target = callbacks.currentDate().plusDays(1L)
                // Move one day past the later of the due date and today.
                val dueDate = item.due?.let {
                    (maxOf(it.localDate, callbacks.currentDate()) as LocalDate).plusDays(1L)
                } ?: target
                // Shows a busy status before onDate; the LambdaDispatcher built with the card
                // receives the outcome.
                context.showStatus("Moving…", true)
                callbacks.onDate(item, dueDate, LambdaDispatcher(23, context))
            }

            4 -> {
                // Flipping actionsShown and rebuilding adds or drops the preset date row that
                // rebuildActions draws.
                context.actionsShown = !context.actionsShown
                context.rebuildActions()
            }

            5 -> context.callbacks.onWindow(context.item)
            6 -> context.callbacks.onClose(context.item)
            else -> context.callbacks.onHide(context.item)
        }
    }
}
