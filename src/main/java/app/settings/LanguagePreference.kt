package app.settings

import app.ui3.RecentsPrefs
import outbox.SharedPreferencesStore

/** The text language hint of screen reading, kept in [editor] under "language_hint". */
class LanguagePreference(val editor: SharedPreferencesStore) {
    companion object {
        /** The hints a stored value may take; any other is stored as "auto". */
        val KNOWN_CODES: List<*> = RecentsPrefs.LANGUAGES
    }
}
