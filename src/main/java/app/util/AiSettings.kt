package app.util

import android.content.SharedPreferences
import outbox.HistoryStore

class AiSettings {
    companion object {
        /**
         * Must be assigned before any property here is read, or the lateinit access throws.
         */
        lateinit var sp: SharedPreferences
        var initialized = false

        // True when the user has switched the AI toggle on.
        val isAiEnabled: Boolean
            get() = sp.getBoolean("aiEnabled", false)

        // The stored AI key, decrypted.
        val apiKey: String
            get() = HistoryStore.DECRYPTING.decryptValue(getPref("aiKeyEnc"))

        // Where the AI requests go: the service's own host unless the "aiBaseUrl" setting names another.
        val baseUrl: String
            get() = sp.getString("aiBaseUrl", null) ?: "https://api.anthropic.com"

        // String preference [key], or "" when it is not set.
        fun getPref(key: String): String = sp.getString(key, "").orEmpty()

        // The same store and flag under the names other screens use.
        var prefs: SharedPreferences
            get() = sp
            set(value) { sp = value }
        var loaded: Boolean
            get() = initialized
            set(value) { initialized = value }
        var ready: Boolean
            get() = initialized
            set(value) { initialized = value }
        fun get(key: String): String = getPref(key)
        /** The settings themselves, as the save's flow card reads [prefs] from them. */
        fun get(): Companion = this

        /** The store's editor as the meeting settings write it: each put is applied at once. */
        val editor: Companion get() = this
        fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    }
}

/** The "settings" store under the names other screens use. */
typealias Prefs = AiSettings
typealias SettingsPrefs = AiSettings
typealias UiState = AiSettings
typealias AppPrefs = AiSettings
