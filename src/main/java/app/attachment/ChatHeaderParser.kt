/*
 * Reads the top OCR lines of a chat screen and derives a chat name, an optional header phone
 * number, a group flag and the subtitle (meta) line. parseHeader finds the name line, takes the
 * next non-blank line as meta, and decides group versus contact from keywords or a comma-separated
 * member list. For a contact it looks for a phone number through parsePhone, first in the name and
 * then in later lines. normalizeLine cleans each line before most of these tests. The other public
 * patterns, used by nothing here, cover times, navigation labels, sales words and sender prefixes.
 */
package app.attachment

import outbox.DraftUtils

object ChatHeaderParser {
    /**
     * Optional plus, then 9 to 22 characters that start and end with a digit, with spaces, dashes,
     * dots and brackets allowed between; parsePhone adds the digit-count limits.
     */
    @JvmField val phoneLikePattern = Regex("^\\+?\\d[\\d\\s\\-().]{7,20}\\d$")

    /**
     * Whole-line match only, so a name that merely contains "online" is not skipped as status.
     */
    @JvmField val onlineStatusPattern = Regex(
        "^(online|typing\\.{0,3}|last seen.*|tap here for .*|click here for .*|ઓનલાઇન|ऑनलाइन|છેલ્લે જોયું.*|अंतिम बार.*)$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Searched anywhere in the name or meta line, so a substring such as "participants" is enough
     * to mark a group.
     */
    @JvmField val groupInfoPattern = Regex(
        "group info|tap here for group|participants|ગ્રુપ|ग्रुप",
        RegexOption.IGNORE_CASE,
    )

    /**
     * If any of the first 14 lines matches, a phone found below the name is still returned, but
     * with false as its third PhoneInfo argument.
     */
    @JvmField val contactInfoPattern = Regex(
        "contact info|business info|media, links|view in address book|સંપર્ક માહિતી|संपर्क जानकारी",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Up to three characters taken from \W, digits and underscore, e.g. "12" or "<"; chunks like
     * these are never taken as names.
     */
    @JvmField val shortNoisePattern = Regex("^[\\W\\d_]{0,3}\$")

    private val timePattern = Regex(
        "(\\d{1,2}[:.]\\d{2}\\s?(?:[ap]\\.?m\\.?)?|yesterday|today|monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|wed|thu|fri|sat|sun|\\d{1,2}[/.\\-]\\d{1,2}[/.\\-]\\d{2,4}|ગઈકાલે|આજે|कल|आज)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Group 1 is the name and group 2 the time, with at least two spaces between, e.g. "Shop Team
     * 10:42 am" gives "Shop Team" and "10:42 am".
     */
    @JvmField val nameWithTimePattern = Regex(
        "^(.*?\\S)\\s{2,}(" + timePattern.pattern + ")\\s*$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Same groups with a single space, so the name part must end in a letter, digit or ')'.
     */
    @JvmField val nameWithTimeAltPattern = Regex(
        "^(.*?[\\p{L}\\d)])\\s(" + timePattern.pattern + ")\\s*$",
        RegexOption.IGNORE_CASE,
    )

    @JvmField val navigationPattern = Regex(
        "^(whatsapp|chats?|calls?|updates?|communities|status|archived.*|search.*|ask meta.*|all|unread|favou?rites|groups|new chat|ચેટ્સ|કૉલ્સ|चैट|कॉल)(\\s+(chats?|calls?|updates?|communities|unread|favou?rites|groups))*\$",
        RegexOption.IGNORE_CASE,
    )

    @JvmField val salesKeywordPattern = Regex(
        "\\b(solar|kw|kwp|mw|quote|quotation|price|pricing|rate|rates|cost|enquiry|inquiry|requirement|install(ation)?|subsidy|rooftop|panel|inverter|net ?meter|order|demo|site visit|estimate|budget|interested|call me|callback)\\b" +
                "|ભાવ|કિંમત|જોઈએ|જરૂર|સોલાર|कीमत|भाव|चाहिए|जरूरत|सोलर",
        RegexOption.IGNORE_CASE,
    )

    @JvmField val colonNamePattern = Regex("^(?:[✓✔✔️\\s]*)([^:\\n]{1,30}):\\s+\\S")

    @JvmStatic
    fun parsePhone(value: String): String? {
        // Returns the normalized text rather than bare digits, e.g. "+12 34567 89012" passes with
        // 12 digits, while "1111 1111" fails the repeated-digit check.
        val normalized = DraftUtils.normalizeDigits(value.trim()).replace(Regex("\\s+"), " ")
        if (!phoneLikePattern.matches(normalized)) return null
        val digits = normalized.filter { it.isDigit() }
        if (digits.length !in 8..15) return null
        // Reject numbers made of a single repeated digit
        return if (digits.toSet().size > 1) normalized else null
    }

    @JvmStatic
    fun parseHeader(ocrLines: List<String>): ChatParseResult? {
        // Indexes below refer to these trimmed, non-empty lines, not to ocrLines.
        val rawLines = ocrLines.take(14).map { it.trim() }.filter { it.isNotEmpty() }
        var nameIdx = -1
        var name = ""

        // Find the name line among the first lines, skipping noise and status lines
        for ((idx, line) in rawLines.take(6).withIndex()) {
            // Columns split on two or more spaces; the first chunk with a letter or digit that is
            // not short noise stands for the line, and lines without one are skipped.
            val candidate = line.split(Regex("\\s{2,}"))
                .firstOrNull { candidate -> normalizeLine(candidate).any { it.isLetterOrDigit() } && !normalizeLine(candidate).matches(shortNoisePattern) }
                ?: continue
            val clean = normalizeLine(candidate)
            if (clean.isBlank() || clean.matches(onlineStatusPattern)) continue
            nameIdx = idx
            name = clean
            break
        }

        if (nameIdx < 0) return null

        val metaLines = rawLines.drop(nameIdx + 1).take(2).map { normalizeLine(it) }
        val meta = metaLines.firstOrNull { !it.isBlank() } ?: ""

        val metaChunks = meta.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // Besides keywords, a meta such as "Sales, Support, You" counts as a group: three or more
        // comma chunks, none with a colon, each at most 30 characters with a letter and no "last
        // seen".
        val isGroup = groupInfoPattern.containsMatchIn(meta) || groupInfoPattern.containsMatchIn(name) ||
            (
                metaChunks.size >= 3 &&
                    metaChunks.all { !it.contains(":") } &&
                    metaChunks.all { it.length <= 30 && it.any { c -> c.isLetter() } && !it.contains("last seen", ignoreCase = true) }
            )

        var header: PhoneInfo? = null
        if (!isGroup) {
            parsePhone(name)?.let { num ->
                header = PhoneInfo(num, CandidateSource.HEADER, false)
            }
            if (header == null) {
                // Set when any line read, including those above the name, matches
                // contactInfoPattern.
                var excluded = false
                rawLines.forEach { line ->
                    if (contactInfoPattern.containsMatchIn(line)) {
                        excluded = true
                        return@forEach
                    }
                }

                // Takes the first later line that parses as a phone, however far below the name.
                for (line in rawLines.drop(nameIdx + 1)) {
                    val num = parsePhone(normalizeLine(line)) ?: continue
                    header = PhoneInfo(num, CandidateSource.HEADER, !excluded)
                    break
                }
            }
        }

        return ChatParseResult(name, header, isGroup, meta)
    }

    @JvmStatic
    fun normalizeLine(line: String): String {
        // "← Shop Team ⋮" becomes "Shop Team": leading arrows go first, then ellipses, colons and
        // bullets at either end.
        return line.replace(leadingSymbolsPattern, "").trim().trim('\u22ee', '\ufe19', ':', '\u2022').trim()
    }

    @JvmField val leadingSymbolsPattern = Regex("^[\\s<‹←«>←‹]+")

    /** A whole text that carries a sales keyword ([salesKeywordPattern]) anywhere: an enquiry. */
    @JvmField val enquiryRule = Regex("(?s).*(?:" + salesKeywordPattern.pattern + ").*", RegexOption.IGNORE_CASE)
}
