package app.lookup

import app.dispatch.AppServices

/**
 * An account's Today list as the refresh reads it (ActionCoroutine.runSearch): [store] holds what
 * was fetched last, [refresh] fetches it again from Odoo through the Today feed.
 */
object OdooLookup {
    /** The stored list of an account; [id] is when it was fetched, so a new fetch gives a new id. */
    class Entry(val id: Long)

    /** The stored Today lists, by account key. */
    class Store {
        fun resolve(connKey: String): Entry? = AppServices.snapshotStore().load(connKey)?.let { Entry(it.asOf) }
    }

    /** How a refresh went: [error] in the user's words, or null; [unchanged] when the stored list was kept. */
    class Refresh(val error: String?, val unchanged: Boolean)

    fun store(): Store = Store()

    /** Fetches [connKey]'s Today list; [force] (a refresh the user asked for) skips the two-minute reuse of the stored list. */
    fun refresh(connKey: String, force: Boolean): Refresh {
        val result = AppServices.dayCounterStore().fetchFeed(connKey, force)
        return Refresh(result.error, result.fromCache)
    }
}
