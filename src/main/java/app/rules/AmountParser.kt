/*
 * Finds money amounts in free text and formats amounts for display. Three regexes are built from
 * shared tables of currency units and scale words, and they scan the normalized text. Each hit
 * becomes a value multiplied by a scale word or a k/l/m suffix, with an ISO currency code when a
 * unit is present. Overlapping hits are resolved by start position, repeats of the same value and
 * currency collapse to one, and a separate range regex helps decide the second result flag.
 * formatAmount renders a value with Indian digit grouping for rupees or no currency, and with
 * Western grouping otherwise.
 */
package app.rules

import java.util.Locale
import java.util.regex.Pattern

object AmountParser {

    /** NFC-normalized (unit-key, ISO-4217 currency code) pairs. */
    private val currencyUnits = listOf(
        "₹" to "INR", "rs." to "INR", "rs" to "INR", "inr" to "INR", "rupees" to "INR", "rupee" to "INR",
        "रुपये" to "INR", "रुपए" to "INR", "रु." to "INR",
        "રૂપિયા" to "INR", "રૂ." to "INR",
        "us$" to "USD", "usd" to "USD", "$" to "USD", "dollars" to "USD", "dollar" to "USD",
        "€" to "EUR", "eur" to "EUR", "euros" to "EUR", "euro" to "EUR",
        "£" to "GBP", "gbp" to "GBP",
        "aed" to "AED", "dhs" to "AED", "dirhams" to "AED", "dirham" to "AED",
    ).map { it.first.nfc() to it.second }

    /**
     * Alternatives are tried longest first, so "rupees" wins over "rupee", "rs." over "rs" and
     * "us$" over "$". Pattern.quote adds the same wrapper to each key, so the length order is
     * unchanged.
     */
    private val currencyPattern =
        currencyUnits.map { Pattern.quote(it.first) }.sortedByDescending { it.length }
            .joinToString("|")

    /**
     * Keys are NFC-normalized, like the text being scanned, so the equality lookup in scaleOf
     * succeeds for any form the regex matched.
     */
    private val scaleWords = listOf(
        "thousand" to 1_000.0, "hazaar" to 1_000.0, "hazar" to 1_000.0, "hajar" to 1_000.0,
        "\u0939\u091c\u093c\u093e\u0930" to 1_000.0, "हजार" to 1_000.0, "હજાર" to 1_000.0,
        "lakhs" to 100_000.0, "lakh" to 100_000.0, "lacs" to 100_000.0, "lac" to 100_000.0,
        "लाख" to 100_000.0, "લાખ" to 100_000.0,
        "crores" to 10_000_000.0, "crore" to 10_000_000.0, "cr." to 10_000_000.0, "cr" to 10_000_000.0,
        "\u0915\u0930\u094b\u0921\u093c" to 10_000_000.0, "करोड" to 10_000_000.0, "કરોડ" to 10_000_000.0,
        "million" to 1_000_000.0, "mn" to 1_000_000.0,
        "billion" to 1_000_000_000.0, "bn" to 1_000_000_000.0,
    ).map { it.first.nfc() to it.second }

    /**
     * These are used only by scaleOf. The regexes match k/l/m in their own groups, so a bare
     * letter is never taken for a scale word inside scalePattern.
     */
    private val shortScales = listOf("k" to 1_000.0, "l" to 100_000.0, "m" to 1_000_000.0)

    /**
     * Sorting longest first makes "lakhs" match before "lakh" and "cr." before "cr", so the whole
     * word is consumed.
     */
    private val scalePattern = scaleWords.map { Pattern.quote(it.first) }
        .sortedByDescending { it.length }.joinToString("|")

    /**
     * The list order matters: extractAmounts picks capture groups by index, 0 to 2, and earlier
     * patterns win ties on start position.
     */
    private val amountPatterns = listOf(
        // currency symbol/word BEFORE the number, with an optional scale word or k/l/m suffix
        // and an optional trailing "/-": "₹25/-", "₹5 lakhs", "₹2k"
        Regex(
            "(?<![\\p{L}])($currencyPattern)\\s*(\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)" +
                "(?:\\s*($scalePattern)(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])|(k|l|m)(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])|\\s+(k|l|m)(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d]))?" +
                "(?:\\s*/-)?",
            RegexOption.IGNORE_CASE
        ),
        // number followed by a scale word and an optional currency: "5 lakh rupees", "50 lakh ₹";
        // counted quantities ("5 lakh units") are not amounts
        Regex(
            "(?<![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])(\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)\\s*($scalePattern)(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])(?!\\s*(?:units?|pcs|pieces|nos|qty|sq\\.?\\s*ft|sqft|kgs?|tons?|tonnes?|litres?|liters?|metres?|meters?|mtrs?|followers|views|people|users|customers|bags|boxes|bottles|km|kms)(?![\\p{L}]))(?:\\s*($currencyPattern)(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d]))?",
            RegexOption.IGNORE_CASE
        ),
        // number followed by a currency word: "4500 rupees", "950 INR"
        Regex(
            "(?<![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])(\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)\\s*(rupees|rupee|rs\\.?|inr|usd|dollars|euros?|eur|gbp|aed|dirhams?)(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])",
            RegexOption.IGNORE_CASE
        ),
    )

    /**
     * The result is used only as a yes/no signal. It matches a currency-prefixed span such as
     * "₹500 to 800", or a bare span ending in a scale word such as "5-10 lakh".
     */
    private val rangePattern = Regex(
        "(?:(?<![\\p{L}])(?:$currencyPattern)\\s*(?:\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)\\s*(?:-|–|to|se|से|થી)\\s*(?:$currencyPattern)?\\s*(?:\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)|(?<![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])(?:\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)\\s*(?:-|–|to|se|से|થી)\\s*(?:\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)\\s*(?:$scalePattern)(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d]))",
        RegexOption.IGNORE_CASE
    )

    /**
     * Normalizes and lowercases, then scans both tables linearly. For example, "Lakh" becomes
     * "lakh" and gives 100000.0, while an unknown or blank word gives 1.0, leaving the number
     * unscaled.
     */
    fun scaleOf(word: String): Double {
        val w = word.nfc().lowercase(Locale.ROOT)
        return (scaleWords + shortScales)
            .firstOrNull { it.first == w }?.second ?: 1.0
    }

    /**
     * Whitespace is removed before the lookup, so "Rs." maps to INR. A token with no table entry
     * yields null.
     */
    fun currencyCodeOf(token: String): String? {
        val t = token.nfc().lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")
        return currencyUnits.firstOrNull { it.first == t }?.second
    }

    fun extractAmounts(text: String): ParsedAmounts {
        // Match offsets and raw text refer to this converted, NFC-normalized string, not to the
        // caller's input.
        val t = TextSanitizer.toAsciiDigits(text).nfc()
        val out = mutableListOf<ScoredMatch>()
        // Each pattern scans the whole text in turn, so out lists all pattern-0 hits before any
        // pattern-1 hits.
        amountPatterns.forEachIndexed { patternIndex, re ->
            for (m in re.findAll(t)) {
                val g = m.groupValues
                var value: Double
                var currency: String?
                if (patternIndex == 2) {
                    // "4500 rupees": the trailing currency word is the currency
                    value = g[1].replace(",", "").toDouble()
                    currency = currencyCodeOf(g[2])
                } else if (patternIndex == 1) {
                    // "5 lakh": the currency after the scale word is optional
                    value = g[1].replace(",", "").toDouble() * scaleOf(g[2])
                    currency = if (g[3].isNotEmpty()) currencyCodeOf(g[3]) else null
                } else {
                    currency = currencyCodeOf(g[1])
                    // Only one of groups 3 to 5 is non-empty: scale word, attached suffix, or
                    // spaced suffix. For example, "₹2k" gives 2 × 1000 = 2000 INR. With no suffix,
                    // the result is scaled by 1.0.
                    value = g[2].replace(",", "").toDouble() *
                            scaleOf(g[3].ifEmpty { g[4] }.ifEmpty { g[5] })
                }
                // Skip non-finite and non-positive values
                if (!value.isFinite() || value <= 0.0) continue
                // Rounds to two decimals, so 12.3456 becomes 12.35. The end offset is exclusive.
                out.add(ScoredMatch(Math.round(value * 100) / 100.0, m.range.first, m.range.last + 1, currency, m.value.trim()))
            }
        }
        // Keep the first of overlapping matches, then drop repeated amounts in the same currency
        val uniqueMatches =
            out.sortedWith(compareBy<ScoredMatch> { matchedAmount -> matchedAmount.index })
                .fold(mutableListOf<ScoredMatch>()) { acceptedMatches, candidateMatch ->
                    val overlapsExistingMatch =
                        acceptedMatches.any { existingMatch ->
                            (candidateMatch.index < existingMatch.end) &&
                                (candidateMatch.end > existingMatch.index)
                        }
                    // Sorted by start position with a stable sort, so of overlapping matches the
                    // one starting first wins, and ties keep the earlier pattern.
                    if (!overlapsExistingMatch) {
                        acceptedMatches.add(candidateMatch)
                    }
                    acceptedMatches
                }
                .sortedWith(compareBy<ScoredMatch> { matchedAmount -> matchedAmount.score })
                .fold(mutableListOf<ScoredMatch>()) { distinctMatches, candidateMatch ->
                    val sameAmountAlreadyPresent =
                        distinctMatches.any { existingMatch ->
                            existingMatch.score ==
                                candidateMatch.score &&
                                ((existingMatch.currency ?: "") ==
                                    (candidateMatch.currency ?: ""))
                        }
                    // The second pass sorts by value, so the output is in ascending order. A null
                    // currency and an empty one count as the same. The stable sort keeps the
                    // earliest occurrence of each repeat.
                    if (!sameAmountAlreadyPresent) {
                        distinctMatches.add(candidateMatch)
                    }
                    distinctMatches
                }
        // The second argument is true when a range appears anywhere or when more than one distinct
        // amount survives.
        return ParsedAmounts(
            uniqueMatches.mapTo(ArrayList()) {
                Amount(
                    value = it.score,
                    currency = it.currency,
                    raw = it.raw,
                )
            },
            rangePattern.containsMatchIn(t) || uniqueMatches.size > 1,
        )
    }

    /**
     * For example, 1234567.5 with INR renders as "12,34,567.50". The same value in USD renders as
     * "1,234,567.50".
     */
    fun formatAmount(v: Double, currency: String?): String {
        val inr = currency == null || currency == "" || currency == "INR"
        val rupees = kotlin.math.floor(Math.round(v * 100) / 100.0)
        // The value is rounded before flooring, so 9.999 becomes 10.00 with zero paise rather than
        // 9 with 100 paise.
        val paise = Math.round((v - rupees) * 100)
        val rInt = rupees.toLong()
        // Indian grouping: the last three digits, then groups of two
        val intPart = if (inr && rInt.toString().length > 3) {
            // The digits before the last three are reversed, cut into pairs, then reversed back.
            // For "1234567", "1234" becomes "12,34", and appending ",567" gives "12,34,567".
            val last3 = rInt.toString().takeLast(3)
            rInt.toString()
                .dropLast(3)
                .reversed()
                .chunked(2)
                .joinToString(",")
                .reversed() + "," + last3
        } else {
            // This branch also handles rupee amounts of three digits or fewer, which need no
            // separator. The US symbols fix the comma as the grouping mark.
            java.text.DecimalFormat("#,##0", java.text.DecimalFormatSymbols(java.util.Locale.US)).format(rInt)
        }
        // Zero paise are omitted, so 500.0 renders as "500".
        return if (paise in 1..99) "$intPart.${paise.toString().padStart(2, '0')}" else intPart
    }
}
