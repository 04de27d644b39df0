package overlay

import app.odoo.sync.AgendaItem

/**
 * Asks [owner]'s toolbar for a fresh look at Odoo whenever an agenda item is delivered.
 */
internal class RefreshCallback(val owner: ContextPanelView, val kind: Int) : (AgendaItem) -> Unit {
    override fun invoke(agenda: AgendaItem) {
        // Both kinds ask for a fresh look at Odoo, and the agenda item is never read.
        when (kind) {
            0 -> owner.callbacks.requestRefresh()
            else -> owner.callbacks.requestRefresh()
        }
    }
}
