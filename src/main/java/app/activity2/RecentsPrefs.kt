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

    /** [showRecents], as the capture bookkeeping asks before adding a recent. */
    fun isRecentsEnabled(): Boolean = showRecents()

    /** The store itself, for the other home-block switches (e.g. "sh_today"). */
    val prefs: PrefStore get() = store

    /** Whether opened people are remembered at all ([showRecents]). */
    val isEnabled: Boolean get() = showRecents()
}
