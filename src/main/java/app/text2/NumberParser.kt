/*
 * Parses decimal Int and Long text, returning null instead of throwing when the text is empty, is
 * only a sign, holds a non-digit or falls outside the type's range. Both methods follow one
 * scheme. An optional leading sign picks the negative bound, digits are subtracted into a negative
 * accumulator, and each digit passes two range checks: one before multiplying by ten and one
 * before subtracting the digit.
 */
package app.text2

/**
 * Holds no state; the two parsers are reached through the companion.
 */
abstract class NumberParser {

    companion object {
        private fun checkRadix(radix: Int) {
            // The parsers always pass 10, so this never throws for them.
            if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) {
                throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
            }
        }

        // Digits are accumulated as a negative value so that MIN_VALUE stays representable.
        @JvmStatic
        fun parseInteger(string: String): Int? {
            checkRadix(10)
            val length = string.length
            if (length == 0) {
                return null
            }
            val firstChar: Char = string.get(0)
            var limit = -Int.MAX_VALUE
            val negative: Boolean
            var i: Int
            // Both '+' and '-' sort below '0'; any other such character returns null. Characters
            // above '9' are rejected later by Character.digit.
            if (firstChar < '0') {
                i = 1
                if (length == 1) {
                    return null
                }
                if (firstChar != '+') {
                    if (firstChar != '-') {
                        return null
                    }
                    // Only a minus sign widens the bound to MIN_VALUE, whose magnitude is one
                    // larger than MAX_VALUE.
                    limit = Int.MIN_VALUE
                    negative = true
                } else {
                    negative = false
                }
            } else {
                negative = false
                i = 0
            }
            var result = 0
            // Starts at a fixed threshold. The first time result drops below it, the threshold is
            // replaced by limit / 10 and rechecked; a second drop returns null.
            var limitBeforeMul = -59652323
            while (i < length) {
                val charAt = string.get(i)
                // Character.digit also accepts non-ASCII decimal digits, so those parse as well.
                val digit = Character.digit(charAt.code, 10)
                if (digit < 0) {
                    return null
                }
                if (result < limitBeforeMul) {
                    if (limitBeforeMul != -59652323) {
                        return null
                    }
                    limitBeforeMul = limit / 10
                    if (result < limitBeforeMul) {
                        return null
                    }
                }
                result = result * 10
                // For "2147483648" the last step gives result -2147483640 against -2147483647 + 8
                // = -2147483639, so it returns null; "2147483647" passes and returns 2147483647.
                if (result < limit + digit) {
                    return null
                }
                result = result - digit
                i++
            }
            // For "-2147483648" the accumulator already holds MIN_VALUE and is returned unchanged,
            // so no negation overflows.
            return if (negative) result else -result
        }

        // Digits are accumulated as a negative value so that MIN_VALUE stays representable.
        @JvmStatic
        fun parseLong(string: String): Long? {
            checkRadix(10)
            val length = string.length
            if (length == 0) {
                return null
            }
            val firstChar: Char = string.get(0)
            var limit = -Long.MAX_VALUE
            var index = 0
            val negative: Boolean
            if (firstChar < '0') {
                // A lone '+' or '-' has no digits and returns null.
                if (length == 1) {
                    return null
                }
                if (firstChar != '+') {
                    if (firstChar != '-') {
                        return null
                    }
                    limit = Long.MIN_VALUE
                    negative = true
                } else {
                    negative = false
                }
                index = 1
            } else {
                negative = false
            }
            var result = 0L
            var limitBeforeMul = -256204778801521550L
            while (index < length) {
                val charAt = string.get(index)
                val digit = Character.digit(charAt.code, 10)
                if (digit < 0) {
                    return null
                }
                if (result < limitBeforeMul) {
                    if (limitBeforeMul != -256204778801521550L) {
                        return null
                    }
                    // Recomputed once, in the same way as in parseInteger; an input with one digit
                    // too many then fails here before the multiply.
                    limitBeforeMul = limit / 10
                    if (result < limitBeforeMul) {
                        return null
                    }
                }
                result = result * 10L
                // For "9223372036854775808", the final multiply gives a value below limit + 8, so
                // it returns null; with a leading '-' the same digits return Long.MIN_VALUE.
                if (result < limit + digit) {
                    return null
                }
                result = result - digit
                index++
            }
            return if (negative) result else -result
        }
    }
}
