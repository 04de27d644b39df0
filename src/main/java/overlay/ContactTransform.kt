/*
 * Writes a list of strings into settings or dashboard state, chosen by mode: contact split, card
 * list, or filter list.
 */
package overlay

import app.filter.CardId
import app.filter.DashState
import app.filter.FilterSpec
import app.odoo.sync.ContextSettings

@Suppress("UNCHECKED_CAST")
internal class ContactTransform(private val list: ArrayList<String>, val mode: Int) :
    Function1<Any?, Any?> {
    override fun invoke(source: Any?): Any? {
        when (mode) {
            0 -> {
                source as ContextSettings
                return source.copy(
                    ownEmails = list.filter { item: String -> item.contains('@') },
                    ownNumbers = list.filter { item: String -> !item.contains('@') }
                )
            }

            // Unchecked cast: element types are not checked until the cards are read.
            1 -> return (source as DashState).copy(cards = list as List<*> as List<CardId>)
            else -> {
                source as DashState
                // Only the first 30 filters are kept; extra filters are dropped.
                return source.copy(filters = (list as List<*> as List<FilterSpec>).take(30))
            }
        }
    }
}
