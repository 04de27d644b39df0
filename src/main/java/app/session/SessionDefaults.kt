package app.session

import java.util.Locale

/** What a new session starts with. */
object SessionDefaults {
    /** The phone's language. */
    fun defaultLanguage(): String = Locale.getDefault().language
}
