package app.rules

import app.calls.TextNormalizer
import outbox.DraftUtils
import java.text.Normalizer

/** Text clean-up shared by the parsers: digits, Unicode forms and invisible characters. */
object TextSanitizer {
    /** Zero-width, bidi control and BOM characters. */
    val invisibleChars: Regex get() = TextNormalizer.invisibleCharsPattern

    /** Arabic-Indic, Devanagari and Gujarati digits become ASCII digits. */
    fun toAsciiDigits(text: String): String = DraftUtils.normalizeDigits(text)

    fun normalizeNfc(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)

    /** NFKC, no-break spaces as spaces, no invisible characters, ASCII digits, trimmed. */
    fun normalize(text: String?): String = TextNormalizer.normalize(text)
}

/** This text in Unicode NFC form. */
internal fun String.nfc(): String = TextSanitizer.normalizeNfc(this)
