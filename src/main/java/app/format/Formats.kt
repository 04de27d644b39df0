package app.format

import outbox.DraftUtils

/** Small text formatters shared by search and the Google Tasks sync. */
object Formats {
    /** The phone text with its Arabic-Indic, Devanagari and Gujarati digits written as ASCII digits. */
    @JvmStatic
    fun normalizePhone(raw: String): String = DraftUtils.normalizeDigits(raw)

    /** [text] cut to at most [max] characters. */
    @JvmStatic
    fun clip(max: Int, text: String): String = if (text.length > max) text.substring(0, max) else text
}
