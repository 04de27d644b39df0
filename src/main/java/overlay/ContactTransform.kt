package overlay

import app.filter.DashState
import app.odoo.sync.ContextSettings

internal class ContactTransform(private val list: ArrayList<String>, val mode: Int) :
    Function1<Any?, Any?> {
    override fun invoke(source: Any?): Any? {
        when (mode) {
            0 -> {
                source as ContextSettings
                // Each entry lands in exactly one list: entries containing '@' are emails, all
                // others are numbers.
                return source.copy(
                    ownEmails = list.filter { item: String -> item.contains('@') },
                    ownNumbers = list.filter { item: String -> !item.contains('@') }
                )
            }

            1 -> return (source as DashState).copy(list = list)
            else -> {
                source as DashState
                // Only the first 30 filters are kept.
                return source.copy(filters = list.take(30))
            }
        }
    }
}
