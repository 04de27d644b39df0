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

        // String preference [key], or "" when it is not set.
        fun getPref(key: String): String = sp.getString(key, "").orEmpty()
    }
}
