package app.ui

import overlay.PanelScreen

/**
 * A header or link action on [host]; [kind] selects it: 12 opens the setup wizard, 26 the
 * replies editor, and every other kind (the header bars' back arrows) goes back.
 */
class MenuAction(val host: Navigator, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            12 -> host.navigateTo(SetupScreen(null))
            26 -> host.navigateTo(PanelScreen(2))
            else -> host.back()
        }
    }
}
