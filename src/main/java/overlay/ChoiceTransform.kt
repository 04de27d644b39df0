/*
 * Copies values picked by index from list into settings or a shortcut. Mode 0 sets collapseSec
 * from one chosen index; any other mode pins the chosen strings.
 */
package overlay

import app.odoo.sync.ContextSettings
import app.shortcut2.Shortcut

@Suppress("UNCHECKED_CAST")
internal class ChoiceTransform(private val list: List<*>, val sources: Set<Int>, val mode: Int) :
    Function1<Any?, Any?> {
    override fun invoke(source: Any?): Any? {
        when (mode) {
            0 -> {
                source as ContextSettings
                // Only the first index of sources counts; an empty set throws
                // NoSuchElementException.
                val index = (sources.first() as Number).toInt()
                return source.copy(collapseSec = (list[index] as Number).toInt())
            }

            else -> {
                source as Shortcut
                // Pinned keeps list order, not the order of sources; indexes past the end are
                // ignored.
                return source.copy(pinned = (list as List<String>).filterIndexed { index, _ -> index in sources })
            }
        }
    }
}
