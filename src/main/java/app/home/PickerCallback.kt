/*
 * Result callback for pickers on an InsightsScreen, where items is the list the picker offered.
 * Kind 0 expects a set of indices, stores the DashboardRole at the first index through a store
 * state update, and refreshes the screen. Any other kind expects a filter name, finds the matching
 * FilterSpec and, if there is one, launches a continuation on the host scope. The callback always
 * returns Unit.
 */
package app.home

import app.home.QuickListOpen as ActionContinuation
import app.calls.ActivityDraft as ActionDispatcher2
import app.filter.DashState
import app.odoo.sync.ConfigStore
import app.filter.DashboardRole
import app.filter.FilterSpec
import app.filter.InsightsManager
import kotlinx.coroutines.launch

class PickerCallback(
    val items: List<*>,
    val screen: InsightsScreen,
    val kind: Int
) : (Any?) -> Any? {
    override fun invoke(picked: Any?): Any? {
        when (kind) {
            0 -> {
                // The picker must hand over a non-empty Set of Number indices, because first()
                // throws on an empty set.
                val sel = picked as Set<*>
                InsightsManager.store.updateState(
                    ActionDispatcher2(16,
                        items[(sel.first() as Number).toInt()] as DashboardRole))
                screen.refresh(true)
            }
            else -> {
                val selected = picked as String
                // When names repeat, the first matching spec wins. An unknown name does nothing.
                val filter = items.firstOrNull { (it as FilterSpec).name == selected } as FilterSpec?
                if (filter != null) screen.host.scope.launch(block =
                    ActionContinuation(screen, filter, null,
                        21))
            }
        }
        return Unit
    }
}

/** [ConfigStore.updateState] with a merged transform (ActivityDraft 16: the picked role's preset). */
private fun ConfigStore.updateState(transform: (Any?) -> Any?): DashState = updateState { transform(it) as DashState }
