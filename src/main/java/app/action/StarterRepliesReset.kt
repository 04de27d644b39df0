package app.action

import app.dispatch.AppServices
import app.calls.CallsScreen
import app.rules.TemplateRepository
import overlay.PanelScreen

/**
 * kind 0 opens the calls screen. Any other value restores starter reply templates that are missing
 * and then rebuilds the replies panel.
 */
class StarterRepliesReset(
    val holder: PanelScreen,
    val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                holder.host.navigateTo(CallsScreen(null))
                return
            }

            else -> {
                val store = AppServices.templateStore()
                // Reading and saving happen under the store's lock as one step. Only defaults
                // whose id is absent are appended, so repeating the action adds no
                // duplicates.
                synchronized(store) {
                    val existing = store.getTemplates().map { it.id }.toSet()
                    val missing = TemplateRepository.defaultTemplates.filter {
                        it.id !in existing
                    }
                    store.saveTemplates(ArrayList(store.getTemplates() + missing))
                }
                holder.host.setTitle("Starter replies are back")
                holder.buildRepliesPanel()
                return
            }
        }
    }
}
