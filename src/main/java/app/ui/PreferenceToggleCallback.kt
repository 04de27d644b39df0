/*
 * Applies a settings toggle, where kind picks the preference and p1 is the chosen option index. In
 * every branch, index 0 means on and anything else off; a non-Int p1 throws on the cast. Each
 * branch writes to its own store and then refreshes the owning SettingsSection.
 */
package app.ui

import app.calls.SettingsUpdater
import app.util.AiSettings
import app.util.AppContextHolder
import app.util.LoadingFlags
import app.util.ModelHolder
import app.form.AppSettings
import outbox.PrefStore
import outbox.SharedPreferencesStore

class PreferenceToggleCallback(private val owner: SettingsSection, private val kind: Int) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        val owner = this.owner
        when (this.kind) {
            0 -> {
                // For example, p1 = 0 stores true and p1 = 1 stores false.
                val backgroundSave = (p1 as Int) == 0
                var store: PrefStore? = ModelHolder.store
                // The store is made on first use and cached in ModelHolder.store. If no app
                // context is set, runCatching gives null: the write is skipped quietly, but the
                // section still refreshes.
                if (store == null) {
                    store = runCatching {
                        val context = AppContextHolder.context ?: throw IllegalStateException("AppContext not initialised")
                        SharedPreferencesStore(context, "oqc_save").also { ModelHolder.store = it }
                    }.getOrNull()
                }
                store?.putBoolean("background_save", backgroundSave)
                owner.refresh()
            }
            1 -> {
                val autoClose = (p1 as Int) == 0
                AiSettings.sp.edit().putBoolean("autoClose", autoClose).apply()
                owner.refresh()
            }
            2 -> {
                val composedNotes = (p1 as Int) == 0
                AiSettings.sp.edit().putBoolean("composedNotes", composedNotes).apply()
                // Besides saving the preference, this sets the in-memory LoadingFlags.isReady to
                // match it.
                LoadingFlags.isReady = composedNotes
                owner.refresh()
            }
            else -> {
                val v = (p1 as Int) == 0
                // This setting goes through AppSettings.updateSettings with a SettingsUpdater
                // instead of a direct preference write.
                AppSettings.updateSettings(SettingsUpdater(22, v))
                owner.refresh()
            }
        }
    }
}
