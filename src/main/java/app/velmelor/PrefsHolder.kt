package app.velmelor

import outbox.PrefStore

/**
 * Wraps the preference store; ActivityFetchTask reads "md_upcoming" from it.
 */
class PrefsHolder(val kv: PrefStore) {
    /** [kv] as a field, for the Java toggles (ModulePreferenceAction) that write the md_* switches. */
    @JvmField val store: PrefStore = kv

    /** The store under the name My day's digest reads its toggles by. */
    val prefs: PrefStore get() = kv
}
