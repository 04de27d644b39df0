package app.ui

import app.menu.ItemList

/**
 * AppsPage's callback for [AppNavigator.launchTask]: [invoke] gets the apps read from Odoo (an
 * [ItemList]) or null and the failure's message. The result shows on the page's status line and
 * the list is drawn again; unless [quiet], the count also shows as the title.
 */
class LanguageSettings(private val page: AppsPage, private val quiet: Boolean) : (Any?, Any?) -> Any? {
    override fun invoke(loaded: Any?, failMessage: Any?): Any? {
        val list = loaded as ItemList?
        page.message = if (list == null) (failMessage as String?) ?: "Could not read the apps." else null
        if (list != null && !quiet) page.host.setTitle("Apps refreshed: ${list.count} found")
        page.render()
        return Unit
    }
}
