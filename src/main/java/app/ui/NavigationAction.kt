/*
 * Clears the favourites key for kind 0, or the recents key for any other kind, from the navigation
 * store and refreshes the tab; run returns the result of refresh.
 */
package app.ui

import app.form.PrefStore
import functions.Task

class NavigationAction(

    private val host: RecentRecordsTab,

    private val kind: Int

) : Task {

    override fun run(): Any = when (kind) {

        0 -> {

            (host.act.navRepository.store as PrefStore).removeKey("nav_favs")

            host.refresh()

        }

        else -> {

            val services = host.act.navRepository

            (services.store as PrefStore).removeKey("nav_recents")

            host.refresh()

        }

    }

}
