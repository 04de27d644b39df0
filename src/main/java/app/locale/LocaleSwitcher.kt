package app.locale

import android.content.Context
import java.util.Locale

/** Switches the app's language. */
object LocaleSwitcher {
    /** Shows the app in [language], or in [fallback] when [language] is blank. */
    fun applyLanguage(context: Context, fallback: String, language: String) {
        val locale = Locale.forLanguageTag(language.ifBlank { fallback })
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
