package app.util

// Turns a phone number into international digits without "+", or null when it cannot be one.
// Numbers written without "+" or "00" get [defaultCallingCode] (its digits, "91" when it has
// none) put in front.
fun normalizePhone(raw: String?, defaultCallingCode: String): String? {
    if (raw == null || raw.isBlank()) return null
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
    // The 7 to 15 digit limit counts a leading 00 too, before it is stripped.
    if (digits.length < 7 || digits.length > 15) return null

    // A leading + or 00 means the calling code is already present.
    val international = raw.trim().startsWith("+") || digits.startsWith("00")
    val trunk = if (digits.startsWith("00")) digits.substring(2) else digits

    val e164 = if (international) {
        // International numbers need 8 to 15 digits once 00 is removed.
        if (trunk.length !in 8..15) return null
        trunk
    } else {
        // Example: cc "91" and raw "09876543210" (11 digits, leading 0) give "919876543210", and
        // raw "9876543210" gives the same result.
        val cc = defaultCallingCode.filter { it.isDigit() }.trimStart('0')
            .ifEmpty { "91" }
        when {
            trunk.length == 10 -> cc + trunk
            trunk.length == 11 && trunk.startsWith("0") -> cc + trunk.substring(1)
            // Calling code already present, no '+' given.
            trunk.startsWith(cc) && trunk.length >= cc.length + 8 -> trunk
            // Too short to be a full number.
            trunk.length in 7..9 -> return null
            else -> trunk
        }
    }
    return e164
}
