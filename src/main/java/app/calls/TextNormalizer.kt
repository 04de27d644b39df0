/*
 * Cleans user text so that look-alike forms compare equal: it folds compatibility characters,
 * turns odd spaces into plain ones, strips invisible marks and maps any decimal digit to ASCII.
 */
package app.calls

import java.text.Normalizer

object TextNormalizer {
    // Zero-width, bidi control and BOM characters
    val invisibleCharsPattern = Regex("[\\u200B-\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]")

    fun normalize(raw: String?): String {
        // Both null and empty input give "".
        if (raw.isNullOrEmpty()) return ""
        var text = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        text = text.replace('\u00A0', ' ')
            .replace('\u202F', ' ')
            .replace('\u2007', ' ')
        text = invisibleCharsPattern.replace(text, "")
        // Map non-ASCII decimal digits to their ASCII equivalents
        val normalized = text.map { ch ->
            val digit = Character.digit(ch, 10)
            // A digit from another script, such as Arabic-Indic three, has digit value 3 and
            // becomes '3'; ASCII digits and non-digits pass through unchanged.
            if (digit in 0..9 && ch !in '0'..'9') ('0' + digit) else ch
        }.joinToString("")
        return normalized.trim()
    }
}
