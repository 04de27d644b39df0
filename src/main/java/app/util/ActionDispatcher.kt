package app.util

import app.calls.CallsScreen
import app.capture.model.SessionManager
import app.shortcut2.ResolvedShortcut
import app.shortcut2.RecordType
import app.ui.LeadQueuePage
import app.ui.MyDayPage
import app.ui.Navigator
import app.ui.Page
import app.ui.PlanScreen
import app.ui.SearchPage
import app.ui.TabScreen

object ActionDispatcher {

    /**
     * Runs the shortcut's action. Returns true when the action handled its own
     * presentation; page kinds navigate to their page and return false.
     */
    fun handleAction(host: Navigator, resolved: ResolvedShortcut): Boolean {
        val shortcut = resolved.shortcut
        // Page kinds navigate and return false before the action branches below are considered.
        val page = resolveDestination(resolved)
        if (page != null) { host.navigateTo(page); return false }
        return when (shortcut.kind) {
            RecordType.NEW_RECORD -> {
                // Passes the resolved typeId. If no launcher is set nothing opens, but the result
                // is still true.
                UrlHandler.launcher?.invoke(host.getContext(), resolved.typeId, "")
                true
            }
            RecordType.FIND, RecordType.PLAN, RecordType.MY_DAY, RecordType.LEAD_QUEUE,
            RecordType.TODAY, RecordType.CALLS -> false
            RecordType.ADD_SCREEN -> {
                // BROWSER passes a null type id and reports false.
                UrlHandler.launcher?.invoke(host.getContext(), null, "")
                false
            }
            RecordType.OPEN_APP -> {
                val menuId = shortcut.menuId
                val actionId = shortcut.actionId
                val base = runCatching { SessionManager.instance.getSettings().baseUrl }.getOrDefault("")
                // With no connection or a non-positive menu id, only a title message is set.
                // Otherwise the built link, such as base + "/web#menu_id=12&action=34", goes to
                // openUrl. The action part is left out when actionId is 0 or less.
                if (base.isEmpty() || menuId <= 0) host.setTitle("Connect Odoo first.")
                // Deep-link into Odoo's web UI at that menu/action.
                else host.openUrl(base + "/web#menu_id=" + menuId + if (actionId > 0) "&action=" + actionId else "")
                false
            }
            RecordType.TEMPLATE_REPLY -> {
                host.setTitle("Template replies are opened from the pop-up.")
                false
            }
        }
    }

    /**
     * Maps a shortcut to its destination Page, or null if it isn't a
     * navigable page kind.
     */
    fun resolveDestination(resolved: ResolvedShortcut): Page? {
        val shortcut = resolved.shortcut
        when (shortcut.kind) {
            RecordType.FIND -> return SearchPage(preferModels = shortcut.findModels)

            RecordType.PLAN -> {
                val provider = UrlHandler.actionPageProvider
                // A registered provider supplies the page in place of the default PlanScreen.
                if (provider != null) return provider.get()
                return PlanScreen()
            }

            RecordType.MY_DAY -> return MyDayPage()

            // Yields a LeadQueuePage whether or not leadSource is set.
            RecordType.LEAD_QUEUE -> return UrlHandler.leadSource?.let { LeadQueuePage() } ?: LeadQueuePage()

            RecordType.TODAY -> return TabScreen(1)

            RecordType.CALLS -> return CallsScreen()

            else -> return null
        }
    }
}
