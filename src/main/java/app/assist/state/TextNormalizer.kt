package app.assist.state

import app.rules.TextSanitizer
import java.text.Normalizer

/**
 * Shared text normalization helpers.
 */
object TextNormalizer {


    /**
     * Only these become plain spaces; tabs and newlines pass through unchanged.
     */
    private val SPACE_CHARS = Regex(
        "[\\u00A0" +       // no‑break space
                "\\u1680" +        // ogham space mark
                "\\u2000-\\u200A" + // various en/em widths
                "\\u2028" +        // line separator
                "\\u2029" +        // paragraph separator
                "\\u202F" +        // narrow no‑break space
                "\\u205F" +        // medium mathematical space
                "\\u3000" +        // ideographic space
                "\\u180E" +        // mongolian vowel separator
                "]"
    )
    /**
     * Removed outright, so a soft hyphen inside a word joins its halves.
     */
    private val ZERO_WIDTH_CHARS = Regex(
        "[\\u200B" +       // zero‑width space
                "\\u200E" +        // left‑to‑right mark
                "\\u200F" +        // right‑to‑left mark
                "\\u202A-\\u202E" +// bidi formatting chars
                "\\u2060-\\u2064" +// invisible operators
                "\\u2066-\\u2069" +// isolates
                "\\u061C" +        // arabic letter mark
                "\\uFEFF" +        // zero‑width no‑break space (BOM)
                "\\u00AD" +        // soft hyphen
                "]"
    )

    /**
     * Normalize raw text.
     * - converts non-breaking & exotic spaces to normal space
     * - removes zero-width / BiDi / hidden chars
     * - removes carriage returns
     * - trims
     */
    fun cleanText(s: String): String {
        var x = s

        x = x.replace(SPACE_CHARS, " ")
        x = x.replace(ZERO_WIDTH_CHARS, "")
        // Only carriage returns go, so CRLF line endings become plain LF.
        x = x.replace("\r", "")

        // Trim runs last, so spaces hidden behind zero-width characters are also stripped.
        return x.trim()
    }

    /**
     * Convert Arabic/Persian digits to ASCII digits.
     */
    fun sanitize(s: String): String = TextSanitizer.toAsciiDigits(s)

    /**
     * Keep only digits after ASCII conversion.
     * This removes +, spaces, parentheses, dashes, etc.
     */
    fun digitsOnly(s: String): String =
        sanitize(s).filter { it in '0'..'9' }

    /**
     * Build a searchable, accent-free, case-insensitive key.
     *
     * Example:
     *  - "Résumé" -> "resume"
     */
    fun toSearchKey(s: String): String {
        val x = cleanText(s)
        // NFD splits "é" into "e" plus a combining mark, which this strips.
        val noMarks = Normalizer.normalize(x, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
        // Runs of punctuation collapse to one space, e.g. "a--b" becomes "a b".
        return noMarks
            .lowercase()
            .replace("""[^\p{L}\p{N}]+""".toRegex(), " ") // replace punctuation with spaces
            .trim()
    }

    /** A web host as it is compared: cleaned, lower case, without its port. */
    fun normalizeHost(host: String): String = cleanText(host).lowercase().substringBefore(':')

    /** [digitsOnly] under the name the match panel's phone suggestion uses. */
    fun digits(s: String): String = digitsOnly(s)

    /** Text with its links' percent escapes decoded, so a wa.me link's "%2B91..." reads "+91...". */
    fun normalizeLinks(s: String): String = android.net.Uri.decode(cleanText(s))

    /** [toSearchKey] under the name RecordEditDispatcher compares line values by. */
    fun normalize(s: String): String = toSearchKey(s)
}
