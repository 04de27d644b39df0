package app.prefs

/** The settings before any are stored: every switch reads as its default. */
class DefaultPrefs : Prefs {
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = defaultValue
}
