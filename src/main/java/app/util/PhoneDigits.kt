package app.util

// The last 10 digits of a number that has at least 7, or null.
fun normalizeDigits(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // Unicode decimal digits are mapped to ASCII; everything else is dropped.
    val digits = buildString {
        for (c in raw) {
            when {
                c in '0'..'9' -> append(c)
                c.code > 127 && Character.getType(c) == Character.DECIMAL_DIGIT_NUMBER.toInt() ->
                    append('0' + Character.digit(c, 10))
            }
        }
    }
    // Keeping the last 10 digits drops any calling code, so "+91 98765 43210" gives "9876543210".
    return digits.takeIf { it.length >= 7 }?.takeLast(10)
}

/** [normalizeDigits] for callers that name it through PhoneDigits. */
object PhoneDigits {
    @JvmStatic fun normalizeDigits(raw: String?): String? = app.util.normalizeDigits(raw)
}
