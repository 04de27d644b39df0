package app.velmelor

import outbox.PrefStore

/**
 * Wraps the preference store; ActivityFetchTask reads "md_upcoming" from it.
 */
class PrefsHolder(val kv: PrefStore)
