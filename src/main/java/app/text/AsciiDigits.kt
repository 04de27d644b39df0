package app.text

import app.rules.TextSanitizer

/** Arabic-Indic, Devanagari and Gujarati digits become ASCII digits ([TextSanitizer.toAsciiDigits]). */
fun String.toAsciiDigits(): String = TextSanitizer.toAsciiDigits(this)
