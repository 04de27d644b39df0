/*
 * Row callback for agenda items; both kinds ignore the item and reload the owning
 * RecordListScreen.
 */
package app.home

import app.odoo.sync.AgendaItem

internal class ListCallback(
    val owner: RecordListScreen,
    val kind: Int
) : (AgendaItem) -> Unit {
    override fun invoke(item: AgendaItem) =
        when (kind) {
            0 -> {
                owner.load()
            }
            else -> {
                owner.load()
            }
        }
}
