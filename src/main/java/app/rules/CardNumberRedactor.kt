package app.rules

import kotlin.jvm.internal.Ref

/**
 * Mode 0 takes a [MatchResult] and redacts it when it holds a Luhn-valid card number,
 * raising [found]; any other mode stores the given Boolean in [found].
 */
class CardNumberRedactor(private val found: Ref.BooleanRef, private val mode: Int) : (Any?) -> Any {
    /**
     * Luhn check over 13–19 digits. "4111111111111111" gives 8+14+8=30, so it passes.
     */
    private fun String.isCardNumber(): Boolean {
        val digits = filter { it in '0'..'9' }
        if (digits.length !in 13..19) return false
        var sum = 0
        var doubleIt = false
        for (i in digits.indices.reversed()) {
            var d = digits[i] - '0'
            if (doubleIt) {
                d *= 2
                // Same as adding the two digits: 8*2=16 becomes 7.
                if (d > 9) d -= 9
            }
            sum += d
            doubleIt = !doubleIt
        }
        return sum % 10 == 0
    }

    override fun invoke(arg: Any?): Any {
        when (mode) {
            0 -> {
                val match = arg as MatchResult
                val raw = match.value
                // trailing spaces/dashes that the regex matched; re-emit them
                val tail = run {
                    var end = raw.length - 1
                    // If raw is only spaces and dashes, end reaches -1 and the whole string is the
                    // tail.
                    while (end >= 0 && (raw[end] == ' ' || raw[end] == '-')) end--
                    raw.substring(end + 1)
                }
                if (TextSanitizer.toAsciiDigits(raw).isCardNumber()) {
                    found.element = true
                    return "[REDACTED-CARD]$tail"
                }
                return raw
            }
            else -> {
                // Any mode other than 0 expects a Boolean argument.
                found.element = arg as Boolean
                return Unit
            }
        }
    }
}
