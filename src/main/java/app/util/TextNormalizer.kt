package app.util

import app.calls.TextNormalizer

// Keeps only the digits; longer numbers are cut to their last 10 digits.
internal fun phoneDigits(s: String): String {
    val digits = s.filter { it.isDigit() }
    // For example, "+1 (555) 123-4567" has 11 digits and becomes "5551234567".
    return if (digits.length > 10) digits.takeLast(10) else digits
}

/**
 * Lowercases the text, keeps only letters, digits and spaces, trims it and
 * collapses runs of whitespace into a single space.
 */
internal fun normalize(s: String): String {
    // Tabs and newlines are dropped by the filter, not turned into spaces, so "a\tb" becomes "ab".
    return TextNormalizer.normalize(s).lowercase()
        .filter { it.isLetterOrDigit() || it == ' ' }.trim()
        .replace(Regex("\\s+"), " ")
}
