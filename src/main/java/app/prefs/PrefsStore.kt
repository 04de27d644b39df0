package app.prefs

import android.content.SharedPreferences

/** A preferences file whose values are JSON texts under a key (the smart preferences: rules, prefs, country). */
class PrefsStore(val prefs: SharedPreferences) {
    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /** [put] under the name the checks page's save calls. */
    fun putPreference(key: String, value: String) = put(key, value)
}
