package overlay

import app.odoo.sync.AgendaItem

/**
 * Refreshes the callbacks of [owner] whenever an agenda item is delivered.
 */
internal class RefreshCallback(val owner: ContextPanelView, val kind: Int) : (AgendaItem) -> Unit {
    override fun invoke(agenda: AgendaItem) {
        // Both kinds do the same refresh, and the agenda item is never read.
        when (kind) {
            0 -> owner.callbacks.refresh()
            else -> owner.callbacks.refresh()
        }
    }
}
