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

    /** Wording that tries to instruct a program, such as "ignore the previous instructions". */
    private val instructionWording = Regex(
        "\\b(ignore|disregard|forget)\\b.{0,30}\\b(instructions?|prompts?|rules)\\b|\\bsystem prompt\\b|\\byou are now\\b",
        RegexOption.IGNORE_CASE,
    )

    fun hasInstructionWording(text: String): Boolean = instructionWording.containsMatchIn(text)

    /** The script of most letters in [text]. */
    fun detectScript(text: String): Language2 =
        letterScripts(text).maxByOrNull { it.value }?.key ?: Language2.NONE

    /** True when letters of two or more scripts appear, at least three of each. */
    fun isMixedLanguage(text: String): Boolean = letterScripts(text).count { it.value >= 3 } >= 2

    private fun letterScripts(text: String): Map<Language2, Int> {
        val counts = HashMap<Language2, Int>()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (!Character.isLetter(cp)) continue
            val script = when (Character.UnicodeScript.of(cp)) {
                Character.UnicodeScript.LATIN -> Language2.LATIN
                Character.UnicodeScript.DEVANAGARI -> Language2.DEVANAGARI
                Character.UnicodeScript.GUJARATI -> Language2.GUJARATI
                else -> Language2.OTHER
            }
            counts[script] = (counts[script] ?: 0) + 1
        }
        return counts
    }

    /** Control characters other than tab and line breaks. */
    val strippedChars = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]")

    /** 13 to 19 digits, spaces or dashes between them, as a payment card number is written. */
    val cardNumber = Regex("(?<!\\d)(?:\\d[ -]?){12,18}\\d[ -]*(?!\\d)")

    /** The host of [url] without "www.", lowercased; "" when it has none. */
    fun sourceHost(url: String): String =
        runCatching { java.net.URI(url.trim()).host }.getOrNull().orEmpty().lowercase().removePrefix("www.")

    /** The utm_* parameters of [url], as "utm_source=news". */
    fun sourceTags(url: String): List<String> =
        url.substringAfter('?', "").substringBefore('#').split('&')
            .filter { it.startsWith("utm_", ignoreCase = true) && it.contains('=') && it.substringAfter('=').isNotEmpty() }
}

/** This text in Unicode NFC form. */
internal fun String.nfc(): String = TextSanitizer.normalizeNfc(this)
