package app.util

import app.rules.SmartPrefs

/** Builds SmartPrefs from what was saved; a null value keeps SmartPrefs' default for it. */
object SmartPrefsFactory {
    @JvmStatic fun create(quality: Boolean?, checks: Map<String, Boolean>?, callingCode: String, rules: Boolean?): SmartPrefs {
        val defaults = SmartPrefs()
        return SmartPrefs(quality ?: defaults.quality, checks ?: defaults.checks, callingCode, rules ?: defaults.rules)
    }
}
