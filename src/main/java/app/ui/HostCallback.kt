package app.ui

import app.activity3.OdooClientWrapper
import org.json.JSONObject
import app.action.DemoScreen
import overlay.PanelScreen

/**
 * Dispatches on kind. Most kinds, and any kind not listed, just go back. Only kind 13 returns a
 * value; every other path returns Unit.
 */
class HostCallback : () -> Any {
    private val kind: Int
    private val screen: Navigator

    constructor(screen: Navigator, kind: Int) {
        this.kind = kind
        this.screen = screen
    }

    override fun invoke(): Any {
        when (kind) {
            0 -> screen.back()
            1 -> screen.back()
            2 -> screen.back()
            3 -> screen.back()
            4 -> screen.back()
            5 -> screen.back()
            6 -> screen.back()
            7 -> screen.back()
            8 -> screen.back()
            11 -> screen.back()
            12 -> screen.navigateTo(SettingsPage())
            // The caller receives an OdooClientWrapper built from the screen's client and an empty
            // JSON object, not Unit.
            13 -> return OdooClientWrapper(screen.getClient(), JSONObject())
            14 -> screen.back()
            15 -> screen.back()
            16 -> screen.back()
            17 -> screen.back()
            18 -> screen.back()
            19 -> screen.back()
            20 -> screen.navigateTo(ScreenPage(2))
            21 -> screen.back()
            22 -> screen.back()
            23 -> screen.back()
            24 -> screen.navigateTo(DemoScreen())
            25 -> screen.back()
            26 -> screen.navigateTo(PanelScreen(2))
            27 -> screen.back()
            28 -> screen.back()
            else -> screen.back()
        }
        return Unit
    }
}
