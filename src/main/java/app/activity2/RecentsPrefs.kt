package app.activity2

import outbox.PrefStore

/**
 * Whether the recent-calls block is shown. Plain prefs; on by default.
 */
internal class RecentsPrefs(private val store: PrefStore) {
    /**
     * An unset preference reads true, so the block shows.
     */
    fun showRecents(): Boolean = store.getBoolean("sh_recents", true)
}
