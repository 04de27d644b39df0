package app.util

import app.rules.ContactReviewer
import app.rules.SmartPrefs

/** SmartPrefs as they are stored: only known checks, the calling code as digits. */
object PrefsNormalizer {
    @JvmStatic fun normalize(quality: Boolean, checks: Map<String, Boolean>, callingCode: String, rules: Boolean): SmartPrefs =
        SmartPrefs(quality, checks.filterKeys { key -> ContactReviewer.checkKinds.any { it.first == key } }, callingCode.filter(Char::isDigit), rules)
}
