package helpers

import app.form.AppSettings

/** Values the app keeps between runs, read from the settings store; empty when never stored. */
object StoredValues {
    fun get(key: String): String = AppSettings.prefs().readString(key) ?: ""
}
