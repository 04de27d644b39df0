package app.ui

import app.capture.CaptureItem
import app.capture.model.ChoiceItem
import app.util.NameKeys as FieldNames
import app.store.StoreItem
import app.text2.StringUtils
import app.text2.StringUtils2
import app.util.DesignSettings

/** Maps a value to a page, a label or a cleaned string; [kind] selects the mapping. */
internal class ValueMapper(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            17 -> {
                // Choice 0 opens records in the app, any other in Odoo.
                val inApp = (value as Int) == 0
                // When prefs is null nothing is stored, but Unit is still returned.
                DesignSettings.prefs?.putString("open_records", if (inApp) "app" else "odoo")
                return Unit
            }
            18 -> return (value as ChoiceItem).label
            19 -> return false
            // Normalized first, then lowercased, e.g. for case-insensitive matching.
            20 -> return FieldNames.normalize(value as String).lowercase()
            21 -> {
                val candidate = value as Candidate
                return "${candidate.name} ${candidate.detail} (${candidate.source})"
            }
            22 -> return (value as Candidate).name
            23 -> {
                val part = value as String
                // "me" in any case becomes "Me", e.g. "ME" gives "Me".
                if (part.equals("me", ignoreCase = true)) {
                    return "Me"
                }
                if (StringUtils.startsWith(part, "#", false)) {
                    // "#123" becomes "Record 123"; anything else after '#' is kept as is.
                    val digits = StringUtils2.dropFirst(1, part)
                    // "#42" gives "Record 42", "#4a" is returned unchanged, and a lone "#" gives
                    // "Record " since the loop never runs.
                    for (i in 0 until digits.length) {
                        if (!Character.isDigit(digits[i])) {
                            return part
                        }
                    }
                    return "Record " + StringUtils2.dropFirst(1, part)
                }
                return part
            }
            24 -> return "suggested"
            25 -> return (value as CaptureItem).copy(edited = true)
            26 -> return Unit
            27 -> return false
            28 -> return (value as StoreItem).name
            else -> return (value as StoreItem).summary
        }
    }
}
