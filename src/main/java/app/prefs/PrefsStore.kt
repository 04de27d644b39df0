package app.prefs

import android.content.SharedPreferences

/** A preferences file whose values are JSON texts under a key (the smart preferences: rules, prefs, country). */
class PrefsStore(val prefs: SharedPreferences) {
    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
