package app.prefs

/** A store of switches read by key, with the value to use when the key is not set. */
interface Prefs {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
}
