/*
 * Runs one navigation step, chosen by the integer kind, whenever this callback is invoked. Most
 * kinds only go back. A few open a page, flip the apps layout, or return an object built from the
 * navigator's client.
 */
package app.calls

import app.activity3.OdooClientWrapper
import app.domain2.OdooFormClient
import app.form.AppSettings
import app.guide.Tutorials
import app.ui.AppsPage
import app.ui.HelpScreen
import app.ui.Navigator
import app.ui.SearchPage
import app.ui.SettingsPage
import app.ui.SettingsSection
import app.ui.TourPage
import org.json.JSONObject

/** Navigation callback; [kind] selects what it does with [navigator]. */
class NavAction(
    val navigator: Navigator,
    val kind: Int,
) : () -> Any {

    /**
     * The result is Unit for every kind except 25 and 27, which return a newly built client object
     * instead of navigating.
     */
    override fun invoke(): Any {
        val plugin: Navigator = navigator
        val type: Int = kind
        // Any value without its own branch, including negatives, reaches else and goes back.
        when (type) {
            0 -> plugin.back()
            1 -> plugin.back()
            2 -> plugin.back()
            3 -> plugin.back()
            4 -> plugin.back()
            5 -> {
                // Switches the view mode between grid and list, then reopens the apps page.
                val settings = AppSettings
                val current = settings.settings.apps.layout
                // Any layout other than "grid" becomes "grid", so an unknown value restarts the
                // toggle at grid.
                val next = if (current == "grid") "list" else "grid"
                // The setting is updated before the apps page is reopened.
                settings.updateSettings(ActionLambda(next, 2))
                plugin.back()
                plugin.navigateTo(AppsPage())
            }

            6 -> plugin.navigateTo(HelpScreen(0))
            7 -> plugin.back()
            8 -> plugin.back()
            9 -> plugin.back()
            10 -> plugin.back()
            11 -> plugin.back()
            12 -> plugin.back()
            13 -> plugin.back()
            14 -> plugin.back()
            15 -> plugin.back()
            16 -> plugin.back()
            17 -> plugin.back()
            18 -> plugin.navigateTo(SettingsPage())
            19 -> plugin.navigateTo(SearchPage())
            20 -> plugin.navigateTo(TourPage(Tutorials.firstSteps))
            21 -> plugin.navigateTo(SettingsSection(3))
            22 -> plugin.back()
            23 -> plugin.back()
            24 -> plugin.navigateTo(SettingsPage())
            // Wraps the navigator's client together with an empty JSONObject.
            25 -> return OdooClientWrapper(plugin.getClient(), JSONObject())
            26 -> plugin.back()
            27 -> return OdooFormClient(plugin.getClient())
            28 -> plugin.back()
            else -> plugin.back()
        }
        return Unit
    }
}
