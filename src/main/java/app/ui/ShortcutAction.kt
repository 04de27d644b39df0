package app.ui

import app.menu.ShortcutSpec

/** [HelpScreen]'s shortcut rows: kind 0 (Test) opens [shortcut] as the launcher does, any other kind removes it. */
class ShortcutAction(
    private val screen: HelpScreen,
    private val shortcut: ShortcutSpec,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            val navigator = screen.env as AppNavigator
            val entry = navigator.navStore.getItems().firstOrNull { it.id == shortcut.id }
            if (entry == null) screen.host.setTitle("\"${shortcut.label}\" is not in the launcher.")
            else navigator.openApp(entry)
        } else {
            screen.updateLauncher { config ->
                config.copy(custom = config.custom.filter { it.id != shortcut.id }, pinned = config.pinned - shortcut.id)
            }
        }
    }
}
