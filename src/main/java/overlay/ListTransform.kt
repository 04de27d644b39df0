/*
 * One Function1 whose mode picks a list-based change. Mode 0 replaces rail items. Mode 1 registers
 * a ChoiceTransform for a chosen index set. Mode 2 ranks an option by the keyword its label starts
 * with. Mode 3 replaces a workspace's shortcuts, and any other mode filters a shortcut's
 * findModels. items is cast according to mode, so each mode must receive the matching list and
 * source types or a ClassCastException follows.
 */
package overlay

import app.odoo.sync.ContextSettings
import app.odoo.sync.ItemKind
import app.settings2.OptionItem
import app.shortcut2.Shortcut
import app.shortcut2.Workspace
import java.util.Locale

@Suppress("UNCHECKED_CAST")
internal class ListTransform(private val items: List<*>?, private val mode: Int) :
    Function1<Any?, Any?> {
    /**
     * panel is not stored; this form always uses mode 1.
     */
    constructor(panel: PanelScreen, items: List<*>?) : this(items, 1)

    override fun invoke(source: Any?): Any? {
        when (mode) {
            0 -> return (source as ContextSettings).copy(railItems = items as List<ItemKind>)
            1 -> {
                source as Set<Int>
                // Leaves source unchanged and returns Unit. The registered ChoiceTransform later
                // sets collapseSec from items at the first chosen index, e.g. items [5, 10, 30]
                // with {1} gives 10.
                PanelScreen.registerListener(ChoiceTransform(items as List<*>, source, 0))
                return Unit
            }

            2 -> {
                source as OptionItem
                // Only the label is lowercased, so keywords match only when already lowercase. For
                // example, ["call", "mail"] ranks "Mail settings" as 1.
                val index = (items as List<String>).indexOfFirst {
                    source.label.lowercase(Locale.ROOT).startsWith(it)
                }
                // Items matching no keyword sort last.
                return if (index < 0) 99 else index
            }

            3 -> {
                source as Workspace
                return source.copy(
                    shortcuts = (items as List<Shortcut>).distinctBy { it.id }.take(60)
                )
            }

            else -> {
                source as Shortcut
                // Null items give an empty list. Otherwise only entries matching DOTTED_ID_PATTERN
                // are kept, with duplicates removed.
                return source.copy(
                    findModels = (items as List<String>?)
                        ?.filter { item: String -> Shortcut.DOTTED_ID_PATTERN.matches(item) }
                        ?.distinct().orEmpty()
                )
            }
        }
    }
}

/** The fold-delay chips' callback: ListTransform's (panel, items) form saves the chosen delay. */
internal typealias FoldDelayAction = ListTransform
