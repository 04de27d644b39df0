/*
 * Parses loosely written phone numbers into PhoneKey values, which hold a national digit string,
 * an optional international digit string and an indian flag, and formats, normalizes and compares
 * them. normalizeNumber, formatNumber and both matchers start from parseNumber's result; only
 * normalizeNumber and formatNumber fall back to raw text when it returns null. Matching is
 * tolerant: isSameNumber accepts 7 to 9 digit suffixes, and matchesNumber splits free text into
 * tokens and tries each one as a parsed number before trying its bare digits with known prefixes.
 */
package app.calls

import outbox.DraftUtils

object PhoneNumbers {

    /**
     * Splits on commas, semicolons, slashes, pipes, newlines and the whole words "or" and "and",
     * in any case.
     */
    val SEPARATOR_PATTERN = Regex("[,;/|\\n]|\\bor\\b|\\band\\b", RegexOption.IGNORE_CASE)

    /**
     * Removes a trailing extension such as " ext. 45" or "x12", so its digits do not join the
     * number.
     */
    val EXTENSION_PATTERN = Regex("(?i)\\s*(x|ext\\.?|extension)\\s*\\d+\\s*$")

    val ZERO_PATTERN = Regex("\\(\\s*0\\s*\\)")

    /**
     * Checked against the trimmed, lowercased input, so " Private " is rejected as well.
     */
    val IGNORED_VALUES = setOf(
        "", "-1", "-2", "-3", "unknown", "private", "private number",
        "unavailable", "anonymous", "restricted", "null", "withheld"
    )

    fun normalizeNumber(number: String?): String {
        val parsed = parseNumber(number)
        if (parsed != null) {
            // Indian numbers, and numbers with no international form, normalize to the national
            // digits. All others normalize to the international digits without a '+'.
            return if (parsed.indian || parsed.e164 == null) parsed.national else parsed.e164
        }

        // Fallback for input that does not parse: every digit after normalizeDigits, which may be
        // an empty string.
        val digits = DraftUtils.normalizeDigits(number ?: "")
        val sb = StringBuilder()
        for (char in digits) {
            if (char.isDigit()) {
                sb.append(char)
            }
        }
        return sb.toString()
    }

    fun isSameNumber(one: PhoneKey, other: PhoneKey): Boolean {
        val inOneIndian = one.indian
        val otherIndian = other.indian
        val otherNational = other.national
        val oneNational = one.national

        // A national part shorter than 7 digits never matches anything.
        if (oneNational.length < 7 || otherNational.length < 7) return false
        // A number with a non-Indian international form never equals an Indian number, in either
        // order.
        if (one.e164 != null && !inOneIndian && otherIndian) return false
        if (other.e164 != null && !otherIndian && inOneIndian) return false

        if (one.e164 != null && other.e164 != null) {
            return if (inOneIndian && otherIndian) {
                oneNational == otherNational
            } else {
                one.e164 == other.e164
            }
        } else {
            if (oneNational.length == otherNational.length) return oneNational == otherNational

            val longer = if (oneNational.length > otherNational.length) one else other
            val longerNat = longer.national
            val shorter = if (longer === one) other else one
            val shorterNat = shorter.national

            // A 10-digit Indian number starting 6–9 is never matched by suffix. For "2212345678"
            // against "12345678", the first digit is 2 and the shorter number is 8 digits and a
            // suffix, so the result is true.
            if (longer.indian && longerNat.length == 10) {
                val firstDigit = if (longerNat.isEmpty()) null else longerNat[0]
                if (firstDigit != null && firstDigit in '6'..'9') {
                    return false
                }
            }

            return shorterNat.length in 7..9 && longerNat.endsWith(shorterNat)
        }
    }

    fun matchesNumber(contactNum: PhoneKey, searchText: String?): Boolean {
        if (searchText == null || searchText.isBlank()) return false

        val tokens = searchText
            .split(SEPARATOR_PATTERN)
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // A token that parses and passes isSameNumber wins before the looser digit pass below is
        // tried.
        for (token in tokens) {
            val tokenKey = parseNumber(token)
            if (tokenKey != null && isSameNumber(contactNum, tokenKey)) {
                return true
            }
        }

        for (token in tokens) {
            val inNationalIndian = contactNum.indian
            val normalized = TextNormalizer.normalize(token).replace(Regex("\\s+"), " ")
            val cleaned = EXTENSION_PATTERN.replace(normalized, "")
            val digitsSb = StringBuilder()
            for (c in cleaned) {
                if (c in '0'..'9') digitsSb.append(c)
            }
            val digits = digitsSb.toString()

            val nationalNumber = contactNum.national

            if (inNationalIndian && nationalNumber.length >= 10) {
                val eightDigitStart = if (nationalNumber.isEmpty()) null else nationalNumber[0]
                if (eightDigitStart !in '6'..'9' && digits.length in 7..9 && nationalNumber.endsWith(digits)) {
                    return true
                }
            }

            // The token's digits must end with the whole national number. The leftover prefix must
            // be empty, a trunk 0, an India code form, or, for a non-Indian contact, the start of
            // its international digits. Example: national "2212345678" against "Tel 2212345678"
            // fails parseNumber because of the letters, gives digits "2212345678" here, and an
            // empty prefix, so it matches.
            if (nationalNumber.length >= 7 && digits.length >= nationalNumber.length && digits.length <= 17 && digits.endsWith(nationalNumber)) {
                val prefix = digits.dropLast(nationalNumber.length)
                if (prefix.isEmpty() || prefix == "0" || prefix == "91" || prefix == "091" || prefix == "0091") {
                    return true
                }
                if (contactNum.e164 != null && !inNationalIndian && contactNum.e164.startsWith(prefix)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Puts '%' around and between each of the last 10 national digits, so "12345" gives
     * "%1%2%3%4%5%".
     */
    @JvmStatic fun toSearchPattern(contactNum: PhoneKey): String {
        val last10 = contactNum.national.takeLast(10)
        return "%" + last10.toList().joinToString("%") + "%"
    }

    fun parseNumber(number: String?): PhoneKey? {
        if (number == null) return null
        val lower = number.trim().lowercase()
        if (IGNORED_VALUES.contains(lower)) return null

        // Digits come from the original string, not the lowercased one. Letters left after
        // removing the extension and "(0)" reject the input.
        val normalized = DraftUtils.normalizeDigits(number).trim()
            .replace(EXTENSION_PATTERN, "")
            .replace(ZERO_PATTERN, "")

        if (normalized.any { it.isLetter() }) return null

        val startsWithPlus = normalized.startsWith("+")
        val digitsSb = StringBuilder()
        for (c in normalized) {
            if (c in '0'..'9') digitsSb.append(c)
        }
        var digits = digitsSb.toString()

        // The upper bound of 17 leaves room for a "00" prefix before the cap of 15 below.
        if (digits.length < 6 || digits.length > 17) return null

        var isInternational = startsWithPlus

        // "00" counts as an international prefix only when more than 8 digits follow from it, so
        // short numbers starting with 00 are kept whole.
        if (!isInternational && digits.startsWith("00") && digits.length > 8) {
            digits = digits.drop(2)
            isInternational = true
        }

        if (digits.length > 15) return null

        if (isInternational) {
            // Example: "+91 98765 43210" gives digits "919876543210", which is Indian with
            // national "9876543210". Other international numbers keep their last 10 digits as the
            // national part.
            if (digits.startsWith("91") && digits.length == 12) {
                return PhoneKey(digits.drop(2), digits, true)
            }
            return PhoneKey(digits.takeLast(10), digits, false)
        }

        // Without a '+', 12 digits starting "91", 13 starting "091", 11 starting "0" and a plain
        // 10 digits are all read as Indian with a 10-digit national part.
        if (digits.length == 12 && digits.startsWith("91")) {
            return PhoneKey(digits.drop(2), null, true)
        }
        if (digits.length == 13 && digits.startsWith("091")) {
            return PhoneKey(digits.drop(3), null, true)
        }
        if (digits.length == 11 && digits.startsWith("0")) {
            return PhoneKey(digits.drop(1), null, true)
        }
        if (digits.length == 10) {
            return PhoneKey(digits, null, true)
        }
        // Short numbers are kept as they are, not Indian and with no international form.
        if (digits.length in 6..9) {
            return PhoneKey(digits, null, false)
        }
        if (digits.length == 11 && digits.startsWith("1")) {
            return PhoneKey(digits.drop(1), digits, false)
        }

        // The remaining lengths, meaning 11 digits not starting with 0 or 1 and 12 to 15 digits
        // outside the Indian cases, keep their last 10 digits.
        return PhoneKey(digits.takeLast(10), null, false)
    }

    @JvmStatic fun formatNumber(number: String?): String {
        // Input that does not parse is returned trimmed, or as an empty string for null.
        val parsed = parseNumber(number) ?: return number?.trim() ?: ""

        val e164 = parsed.e164
        val national = parsed.national

        // Splits Indian numbers 5+5 and adds "+91 " only when an international form exists:
        // "+919876543210" gives "+91 98765 43210", and "09876543210" gives "98765 43210".
        if (parsed.indian && national.length == 10) {
            val prefix = if (e164 != null) "+91 " else ""
            return prefix + national.substring(0, 5) + " " + national.substring(5)
        }

        if (e164 != null) {
            return "+$e164"
        }

        return national
    }
}
