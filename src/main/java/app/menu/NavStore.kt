package app.menu

import app.dispatch.OdooSyncHelper
import app.form.AppSettings
import app.form.PrefStore
import app.nav.NavEntries
import app.util.MenuParser
import org.json.JSONObject

/**
 * The launcher's navigation store ("wpf_nav"): the Odoo menus read for the apps page
 * ("apps_discovery", tagged with the connection it was read from), the launcher entries built
 * from them, and the recent records.
 */
class NavStore(val store: PrefStore) {

    fun clock(): Long = System.currentTimeMillis()

    /** The menus read for the current connection; null when none were read for it yet. */
    fun loadDiscovery(): ConnectionInfo? {
        val raw = store.readString("apps_discovery") ?: return null
        val saved = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val tag = NavEntries.connectionTag()
        if (tag.isEmpty() || saved.optString("conn") != tag) return null
        return MenuParser.parseMenuData(saved)
    }

    fun cachedMenus(): ConnectionInfo? = loadDiscovery()
    fun odooModulesSnapshot(): ConnectionInfo? = cachedMenus()
    fun menuSnapshot(): ConnectionInfo? = loadDiscovery()

    /** Every launcher entry for the menus read, before the user's visibility settings. */
    fun getItems(): List<AppEntry> = MenuBuilder.buildItems(loadDiscovery(), AppSettings.settings.launcher)

    /** Puts [entry] first in the recent records, keeping at most [limit]. */
    fun recordRecentRecord(entry: CaptureSuggestion, limit: Int) {
        OdooSyncHelper(26, store).addRecent(entry, limit)
    }
}
