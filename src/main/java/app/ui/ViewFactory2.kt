/*
 * Menu action for a HelpScreen. Kind 0 rebuilds the menu from the client's module snapshot and the
 * app settings, then opens the app whose id matches the item, or nothing if no app matches. Other
 * kinds navigate with a kind-19 ActionDispatcher2 for the item.
 */
package app.ui

import app.calls.ActionDispatcher2
import app.form.AppSettings
import app.menu.MenuBuilder
import app.menu.MenuItemRef
import app.ui.HelpScreen as ContentState

class ViewFactory2(
    private val state: ContentState,
    private val item: MenuItemRef,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val apps = MenuBuilder.buildMenuState(
                    state.activity.client().odooModulesSnapshot(),
                    AppSettings.settings.apps,
                ).apps
                apps.firstOrNull { it.id == item.id }
                    ?.let { state.activity.openApp(it) }
            }
            else -> state.navigate(ActionDispatcher2(19, item))
        }
    }
}
