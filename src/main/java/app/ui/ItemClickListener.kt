/*
 * Handles a tap on one command-palette row of the search page. Any non-zero kind toggles the
 * favourite and skips the availability check. Otherwise an unavailable item only shows its reason
 * in the title bar. Available items are dispatched by the type or marker of their action to
 * search, record opening, app launch, a scope change or screen navigation.
 */
package app.ui

import android.view.View
import app.ui.ScreenPage
import app.menu.AppAction
import app.menu.AppEntry
import app.menu.MenuBuilder
import app.menu.FilterMode
import app.menu.FindAction
import app.menu.Marker
import app.menu.NamedException
import app.menu.PaletteItem
import app.menu.RecordRef
import app.form.AppSettings
import util.DebugInstrument

class ItemClickListener(
    val screen: SearchPage,
    val item: PaletteItem, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind != 0) return screen.toggleFavourite(item)
        val reason = item.unavailableReason
        if (reason != null) return screen.host.setTitle(reason)
        val name = item.action
        when (name) {
            is NamedException -> {
                val query = screen.query
                val handler = DebugInstrument.paletteHandler
                // When a debug palette handler is installed, it takes the request instead of the
                // host search. Either way the page then closes with back().
                if (handler != null) {
                    handler.open(screen.host.context, name.message, query)
                } else {
                    screen.host.openSearch(query, "Palette", name.message)
                }
                screen.host.back()
            }
            is RecordRef -> {
                screen.act.openRecord(name.model, name.recordId, name.title, name.subtitle, name.modelLabel, name.companyId)
                // Favourites are reloaded even when openRecord returns false, because its result
                // is not checked.
                screen.loadFavorites()
            }
            is AppAction -> {
                val act = screen.act
                val id = name.id
                val launcher = AppSettings.instance.getSettings().launcher
                // The app list is rebuilt from fresh discovery data and the launcher settings. An
                // id with no matching app ends the click without any message.
                val app: AppEntry = MenuBuilder.buildMenuTree(act.navStore.loadDiscovery(), launcher).apps
                    .firstOrNull { it.key == id } ?: return
                act.openApp(app)
            }
            is FindAction -> {
                screen.setScope(FilterMode.RECORDS)
                screen.startSearch(force = true)
            }
            Marker.HELP -> {
                screen.host.navigateTo(HelpScreen(1))
            }
            Marker.SETTINGS -> {
                screen.host.navigateTo(SettingsPage())
            }
            Marker.RECENT -> {
                screen.host.navigateTo(RecentRecordsTab())
            }
            // This marker does nothing when DebugInstrument has no lead queue. Voice capture below
            // likewise does nothing when unset.
            Marker.LEAD_QUEUE -> if (DebugInstrument.leadQueue != null) {
                screen.host.navigateTo(LeadQueuePage())
            }
            Marker.LOAD_APPS -> {
                screen.host.setTitle("Reading apps from Odoo\u2026")
                // The title is set before the discovery task starts, and ActionLambda is handed to
                // that task as its callback.
                screen.act.launchTask(ActionLambda(3, screen))
            }
            Marker.SCREEN_PAGE -> {
                screen.host.navigateTo(ScreenPage(3))
            }
            Marker.VOICE_CAPTURE -> {
                DebugInstrument.voiceCapture?.start(screen.host.context)
            }
            Marker.APPS -> {
                screen.host.navigateTo(AppsPage())
            }
        }
    }
}
