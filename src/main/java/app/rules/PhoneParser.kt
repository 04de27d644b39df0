/*
 * Turns a free-text phone number into a string of international digits and gives it a status. The
 * status is either a formatted result or a reason for rejection, and a default calling code is
 * used when the input has no international prefix. `parse` first cleans the text and rejects input
 * that holds more than one number. It then removes any extension, checks which characters are
 * present and where the plus sits, and builds the international digits. Last, it splits off the
 * longest known calling code and checks the national length against `codeLengths`. `formatNumber`
 * builds the display strings that `parse` returns. `detectRegion` separately picks a calling code
 * and currency from a typed number, a given code or a locale.
 */
package app.rules

import app.calls.AssistUtils
import com.synoria.capture.assist.TextHelpers
import java.util.Locale

object PhoneParser {
    // Allowed national number lengths per calling code; `callingCodes` tries the longest codes first.
    private val codeLengths: Map<String, List<Int>> = mapOf(
        "1" to listOf(10), "7" to listOf(10),
        "20" to listOf(9, 10), "27" to listOf(9), "30" to listOf(10), "31" to listOf(9),
        "32" to listOf(8, 9), "33" to listOf(9), "34" to listOf(9), "41" to listOf(9),
        "44" to listOf(9, 10), "45" to listOf(8), "47" to listOf(8), "48" to listOf(9),
        "52" to listOf(10), "55" to listOf(10, 11), "60" to listOf(8, 9, 10), "61" to listOf(9),
        "63" to listOf(9, 10), "64" to listOf(8, 9, 10), "65" to listOf(8), "66" to listOf(8, 9),
        "81" to listOf(9, 10), "82" to listOf(8, 9, 10), "84" to listOf(9, 10),
        "86" to listOf(10, 11), "90" to listOf(10), "91" to listOf(10), "92" to listOf(9, 10),
        "94" to listOf(9), "234" to listOf(8, 10), "254" to listOf(9), "852" to listOf(8),
        "880" to listOf(9, 10), "960" to listOf(7), "965" to listOf(8), "966" to listOf(8, 9),
        "968" to listOf(8), "971" to listOf(8, 9), "973" to listOf(8), "974" to listOf(8),
        "975" to listOf(7, 8), "977" to listOf(8, 10),
    )

    /**
     * Country to calling-code table, read only by `detectRegion`. Some codes here, such as "49",
     * have no entry in `codeLengths`, so the split in `parse` does not recognize numbers that
     * start with them.
     */
    private val countryCodes: Map<String, String> = mapOf(
        "IN" to "91", "US" to "1", "CA" to "1", "GB" to "44", "AE" to "971", "SA" to "966",
        "QA" to "974", "KW" to "965", "OM" to "968", "BH" to "973", "SG" to "65", "MY" to "60",
        "AU" to "61", "NZ" to "64", "DE" to "49", "FR" to "33", "IT" to "39", "ES" to "34",
        "NL" to "31", "BE" to "32", "CH" to "41", "AT" to "43", "SE" to "46", "NO" to "47",
        "DK" to "45", "PL" to "48", "PT" to "351", "IE" to "353", "ZA" to "27", "KE" to "254",
        "NG" to "234", "EG" to "20", "PK" to "92", "BD" to "880", "LK" to "94", "NP" to "977",
        "BT" to "975", "MV" to "960", "MM" to "95", "TH" to "66", "ID" to "62", "PH" to "63",
        "VN" to "84", "CN" to "86", "HK" to "852", "JP" to "81", "KR" to "82", "TR" to "90",
        "RU" to "7", "BR" to "55", "MX" to "52", "AR" to "54", "CL" to "56", "CO" to "57",
        "IL" to "972", "GR" to "30", "FI" to "358", "CZ" to "420", "HU" to "36", "RO" to "40",
        "UA" to "380",
    )

    /**
     * Longest codes come first, so `firstOrNull` in `parse` prefers a longer code over any shorter
     * code that is its prefix.
     */
    private val callingCodes: List<String> =
        codeLengths.keys.sortedWith(Comparator { a, b -> b.length - a.length })

    /**
     * Compared against both the national part and the full digit string in `isFakeNumber`.
     */
    private val fakeNumbers = setOf(
        "0123456789", "1234567890", "123456789", "12345678", "1234567", "0000012345",
    )
    private const val MANUAL_EXTENSION_SEPARATOR = " ext. "

    /**
     * Each part with seven or more digits counts as a number. For example, "98765 43210 or 98765
     * 43211" gives two such parts, so the result is MULTIPLE. The `\b` boundaries stop "or" and
     * "and" from matching inside other words.
     */
    private val multiNumberSeparator = Regex("\\s*(?:[,;/|]|\\bor\\b|\\band\\b)\\s*", RegexOption.IGNORE_CASE)
    /**
     * Anchored to the end of the text, so only a trailing marker followed by one to six digits
     * (for example " x89" or "ext. 204") is removed.
     */
    private val extensionPattern = Regex("\\s*(?:ext\\.?|extn\\.?|x)\\s*\\d{1,6}\\s*\$", RegexOption.IGNORE_CASE)
    private val trailingDigitsPattern = Regex("(\\d{1,6})\\s*\$")
    private val bidiControlPattern = Regex("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]")
    /**
     * Checked after the extension is removed, so the letters of "ext" do not make the input
     * INVALID.
     */
    private val invalidCharPattern = Regex("[^\\d\\s+().\\-–]")
    /**
     * A plus is accepted only as the first non-space character, optionally after an opening
     * parenthesis.
     */
    private val plusPrefixPattern = Regex("^\\s*\\(?\\+")

    /**
     * Returns null only for null or blank input; every other input gets a ParseResult carrying a
     * status.
     */
    fun parse(phoneNumber: String?, callingCode: String): ParseResult? {
        val input = (phoneNumber ?: "").trim()
        if (input.isEmpty()) return null
        // Digits are converted to ASCII before any counting, so that digits from other scripts
        // count toward the seven-digit test and the lengths.
        val demathed = TextSanitizer.toAsciiDigits(input)
        val cleaned = demathed.replace(bidiControlPattern, "").trim()

        // Split on , ; / | or the words "or"/"and"; count parts with at least 7 digits.
        val segments = cleaned.split(multiNumberSeparator)
        val phoneLike = segments.count { seg -> seg.count { it.isDigit() } >= 7 }
        if (phoneLike > 1) return ParseResult(status = PhoneStatus.MULTIPLE)

        val withoutExt = cleaned.replace(extensionPattern, "")
        // The trailing digits are taken from `cleaned` only when the extension pattern actually
        // removed something. For example, "... ext. 204" gives " ext. 204", which is appended to
        // the display string.
        val manualExtension = run {
            if (cleaned == withoutExt) return@run ""
            val m = trailingDigitsPattern.find(cleaned) ?: return@run ""
            "${MANUAL_EXTENSION_SEPARATOR}${m.groupValues[1]}"
        }

        if (invalidCharPattern.containsMatchIn(withoutExt)) return ParseResult(status = PhoneStatus.INVALID)
        // Two plus signs, or a plus anywhere but the start, make the input INVALID before any
        // digits are read.
        if (withoutExt.count { it == '+' } > 1) return ParseResult(status = PhoneStatus.INVALID)
        if (withoutExt.contains('+') && !plusPrefixPattern.containsMatchIn(withoutExt)) {
            return ParseResult(status = PhoneStatus.INVALID)
        }

        val number = withoutExt.filter { it.isDigit() }
        if (number.isEmpty()) return ParseResult(status = PhoneStatus.INVALID)

        val reg = callingCode.filter { it.isDigit() }
        val plus = plusPrefixPattern.containsMatchIn(withoutExt)

        // Builds the international digits, taking the first case that matches. With a plus, the
        // digits are used as they are. A leading "00" is dropped. A leading zero is replaced by
        // the default code, so with reg "91", "09876543210" becomes "919876543210". In the fourth
        // case the number already starts with the default code: it is kept as is when the rest has
        // a valid national length and the full length does not. For example, with reg "91",
        // "919876543210" gives a rest of 10 and a full length of 12, so it is kept. In every other
        // case the default code is prefixed.
        val intlNumber: String = when {
            plus -> number
            number.startsWith("00") -> number.substring(2)
            number.startsWith("0") && reg.isNotEmpty() -> TextHelpers.concatTwoPlain(reg, number.trimStart('0'))
            reg.isNotEmpty() && number.startsWith(reg) && codeLengths[reg] != null -> {
                val expected = codeLengths[reg]!!
                val nsn = number.length - reg.length
                if (expected.contains(nsn)) {
                    if (expected.contains(number.length)) reg + number else number
                } else reg + number
            }
            else -> reg + number
        }

        // The range of 7 to 15 digits is checked on the whole international number, before any
        // calling code is split off.
        if (intlNumber.length < 7) return ParseResult(status = PhoneStatus.TOO_SHORT, intl = intlNumber)
        if (intlNumber.length > 15) return ParseResult(status = PhoneStatus.TOO_LONG, intl = intlNumber)

        // If no code matches, the split is marked unknown and the whole number is treated as
        // national.
        val found = callingCodes.firstOrNull { intlNumber.startsWith(it) }
        val split = if (found != null) PhoneSplit(found, intlNumber.substring(found.length), true)
                   else PhoneSplit("", intlNumber, false)

        // Handles a trunk zero written after the plus. For example, "+44 (0)20 1234 5678" gives
        // the national part "02012345678". Without its zero it has 10 digits, which is a valid
        // length for "44", so the result is FORMATTED as "+44 2012345678" with had00 set. This
        // return comes before the fake-number check.
        if (plus && split.known && split.nationalNumber.startsWith("0")) {
            val withoutZero = split.nationalNumber.substring(1)
            val expected = codeLengths[split.countryCode]!!
            if (expected.contains(withoutZero.length)) {
                val code = split.countryCode
                val display = TextHelpers.concatTwoPlain(formatNumber(code, withoutZero), manualExtension)
                return ParseResult(
                    status = PhoneStatus.FORMATTED,
                    display = display,
                    intl = code + withoutZero,
                    cc = code,
                    nsn = withoutZero,
                    had00 = true,
                )
            }
        }

        if (isFakeNumber(split.nationalNumber) || isFakeNumber(number)) {
            return ParseResult(status = PhoneStatus.FAKE, intl = intlNumber)
        }

        // A number with a plus and the wrong length is reported as LENGTH_UNSURE, not as TOO_SHORT
        // or TOO_LONG. Without a plus, for example reg "91" and "98765" become "9198765". That
        // passes the 7-digit minimum, but its national part of 5 digits is below 10, so the result
        // is TOO_SHORT.
        if (split.known) {
            val expected = codeLengths[split.countryCode]!!
            if (!expected.contains(split.nationalNumber.length)) {
                // Checked in order: SHORT, LONG, then LENGTH.
                if (!plus && split.nationalNumber.length < expected.min()) {
                    return ParseResult(status = PhoneStatus.TOO_SHORT, intl = intlNumber, cc = split.countryCode, expected = expected)
                }
                if (!plus && split.nationalNumber.length > expected.max()) {
                    return ParseResult(status = PhoneStatus.TOO_LONG, intl = intlNumber, cc = split.countryCode, expected = expected)
                }
                return ParseResult(status = PhoneStatus.LENGTH_UNSURE, intl = intlNumber, cc = split.countryCode, nsn = split.nationalNumber, expected = expected)
            }
        } else if (split.nationalNumber.length < 6) {
            return ParseResult(status = PhoneStatus.TOO_SHORT, intl = intlNumber)
        }

        // Valid numbers with a plus return OK, and `parse` passes no display string for them.
        if (plus) {
            return ParseResult(status = PhoneStatus.OK, intl = intlNumber, cc = split.countryCode, nsn = split.nationalNumber)
        }

        // A number with an unknown code is shown as "+" followed by the raw digits, with no
        // spacing.
        val formatted = TextHelpers.concatTwoPlain(
            if (split.known) formatNumber(split.countryCode, split.nationalNumber) else "+$intlNumber",
            manualExtension,
        )
        return ParseResult(
            status = PhoneStatus.FORMATTED,
            display = formatted,
            intl = intlNumber,
            cc = split.countryCode,
            nsn = split.nationalNumber,
        )
    }

    /**
     * Examples: ("91", "9876543210") gives "+91 98765 43210"; ("1", "5551234567") gives "+1 555
     * 123 4567". Any other non-empty code gives "+cc national", and an empty code gives
     * "+national".
     */
    fun formatNumber(cc: String, nationalNumber: String): String {
        if (cc == "91" && nationalNumber.length == 10) {
            return TextHelpers.concatFourBuilder(
                "+91 ", nationalNumber.substring(0, 5), " ", nationalNumber.substring(5),
            )
        }
        if (cc == "1" && nationalNumber.length == 10) {
            return AssistUtils.concatToBuilder("+1 ", nationalNumber.substring(0, 3), " ", nationalNumber.substring(3, 6), " ")
                .append(nationalNumber.substring(6)).toString()
        }
        if (cc.isNotEmpty()) return TextHelpers.concatFourBuilder("+", cc, " ", nationalNumber)
        return "+$nationalNumber"
    }

    /**
     * Strings shorter than six digits are never fake. Among longer ones, repeated digits such as
     * "9999999", or an exact entry in `fakeNumbers`, count as fake.
     */
    private fun isFakeNumber(value: String): Boolean {
        if (value.length < 6) return false
        // all digits identical
        val first = value[0]
        val allSame = (1 until value.length).all { value[it] == first }
        if (allSame) return true
        return fakeNumbers.contains(value)
    }

    /**
     * Chooses the calling code from the typed number, then the given code,
     * then the locale's country, and otherwise falls back to India.
     */
    fun detectRegion(
        number: String?,
        code: String?,
        countryName: String?,
        currencyInput: String?,
        locale: Locale?,
    ): CallingDefaults {
        val phoneCode = (number ?: "").filter { it.isDigit() }.trimStart('0').take(4)
        val typed = (code ?: "").filter { it.isDigit() }
        // The locale's country is used only when `countryCodes` has it, which is why `getValue`
        // below cannot throw.
        val detectedLocale = locale?.country?.uppercase(Locale.ROOT)?.takeIf { it in countryCodes.keys }
        val currency = (currencyInput ?: "").trim()

        // Priority is the digits of the number, then the typed code, then the locale, then the
        // India default. A non-blank currency input always wins. Otherwise "INR" is filled in only
        // for code "91", country "IN" or the default, and the currency is left empty in all other
        // cases.
        return when {
            phoneCode.isNotEmpty() -> CallingDefaults(
                code = phoneCode,
                source = RegionSource.MANUAL,
                countryName = "",
                currency = currency.ifEmpty { if (phoneCode == "91") "INR" else "" },
            )
            typed.isNotEmpty() -> CallingDefaults(
                code = typed,
                source = RegionSource.COMPANY,
                countryName = countryName ?: "",
                currency = currency.ifEmpty { if (typed == "91") "INR" else "" },
            )
            detectedLocale != null -> {
                val localeCode = countryCodes.getValue(detectedLocale)
                CallingDefaults(
                    code = localeCode,
                    source = RegionSource.LOCALE,
                    countryName = detectedLocale,
                    currency = currency.ifEmpty { if (detectedLocale == "IN") "INR" else "" },
                )
            }
            else -> CallingDefaults(
                code = "91",
                source = RegionSource.DEFAULT,
                countryName = "India",
                currency = currency.ifEmpty { "INR" },
            )
        }
    }
}
