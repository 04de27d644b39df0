/*
 * Recognises and normalises lines of an exported WhatsApp chat. parseMessageLine applies
 * messageLinePattern to digit-normalized text, validates the time and date parts and returns a
 * ParsedLine with the raw date parts, time, am/pm marker and body offset. isChatExport counts such
 * lines to decide whether a text is an export at all. cleanText strips direction marks and odd
 * spaces and underlies isPhoneNumber, isGenericName and isSameSender. The remaining patterns
 * classify body text as system events, membership changes, media, deletions, calls or edits.
 */
package app.attachment

import outbox.DraftUtils

object ChatLineUtils {
    /**
     * Regex for parsing exported WhatsApp chat lines.
     *
     * Capture groups:
     * 1: date part 1 (day or month, or YYYY in ISO format)
     * 2: date part 2 (month or day, or MM in ISO format)
     * 3: date part 3 (YYYY in DMY format, or DD in ISO format)
     * 4: hour
     * 5: minute
     * 6: seconds (optional)
     * 7: AM/PM marker if present
     * 8: Body content
     */
    @JvmField val messageLinePattern = Regex(
        """^[\s\u200e\u200f\u202a\u202b\u202c\u202d\u202e\u2066\u2067\u2068\u2069\ufeff]*\[?(\d{1,4})[/.\-](\d{1,2})[/.\-](\d{1,4})[,،]?\s+(\d{1,2})[:.](\d{2})(?:[:.](\d{2}))?\s*([AaPp]\.?\s?[Mm]\.?|पूर्वाह्न|अपराह्न|પૂર્વ\s+મધ્યાહ્ન|ઉત્તર\s+મધ્યાહ્ન)?\s*\]?\s*(?:[-–—]\s*)?(.*)$""",
    )

    /**
     * Searched anywhere in the body, in English, Gujarati and Hindi; "left" counts only at the end
     * of the text.
     */
    @JvmField val systemMessagePattern = Regex(
        "end-to-end encrypted|security code .*changed|created (this )?group|added you|joined using (this|a) |joined (this )?group|" +
                "\\bwas added\\b|\\bwere added\\b|\\bleft$|\\bremoved\\b|changed (the|this) (group|subject|icon|description)|changed their phone number|now an admin|" +
                "turned (on|off) |disappearing messages|pinned a message|created community|Waiting for this message|invite link|" +
                "એન્ક્રિપ્ટ|એન્ડ-ટુ-એન્ડ|ગ્રુપ બનાવ|ગ્રુપમાં જોડા|ઉમેર્યા|ઉમેર્યું|" +
                "छोड़ा|एंड-टू-एंड|ग्रुप बनाया|जोड़ा",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Narrower than systemMessagePattern: only group creation, joins, additions and group changes.
     */
    @JvmField val addedMemberPattern = Regex(
        "created (this )?group|added you|joined using (this|a) |was added|were added|changed (the|this) group|" +
                "ગ્રુપ બનાવ|ગ્રુપમાં જોડા|ग्रुप बनाया",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Anchored at the start after optional brackets and direction marks, so "<Media omitted>"
     * matches, as does up to 120 characters without angle brackets followed by "(file attached)".
     */
    @JvmField val mediaOmittedPattern = Regex(
        """^[<\[(\s\u200e\u200f\u202a\u202b\u202c\u202d\u202e\u2066\u2067\u2068\u2069\ufeff]*((image|video|audio|sticker|document|gif|contact card|voice message|photo|file)\s+omitted|media omitted|attached:|[^<>]{0,120}\(file attached\)|મીડિયા|मीडिया)""",
        RegexOption.IGNORE_CASE,
    )

    @JvmField val deletedMessagePattern = Regex(
        """^[\s\u200e\u200f\u202a\u202b\u202c\u202d\u202e\u2066\u2067\u2068\u2069\ufeff]*(this message was deleted|you deleted this message|આ સંદેશ|यह संदेश हटा|message deleted)""",
        RegexOption.IGNORE_CASE,
    )

    @JvmField val missedCallPattern = Regex(
        """^[\s\u200e\u200f\u202a\u202b\u202c\u202d\u202e\u2066\u2067\u2068\u2069\ufeff]*(missed (voice|video) call|voice call|video call|ચૂકી ગયેલ|मिस्ड)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches the marker only at the very end, together with the whitespace around it.
     */
    @JvmField val editedMarkerPattern = Regex("\\s*<This message was edited>\\s*\$", RegexOption.IGNORE_CASE)

    /**
     * Looser than ChatHeaderParser.phoneLikePattern; isPhoneNumber adds the eight-digit minimum.
     */
    @JvmField val phoneNumberPattern = Regex("^\\+?[\\d\\s\\-().]{8,22}$")

    @JvmField val nonBreakingSpacePattern = Regex("[\u00A0\u202F\u2009\u2007]")

    @JvmField val invisibleCharPattern = Regex("[\u200E\u200F\u202A\u202B\u202C\u202D\u202E\u2066\u2067\u2068\u2069\uFEFF]")

    @JvmField val dateTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    @JvmStatic
    fun cleanText(text: String): String {
        val invisibleRemoved = invisibleCharPattern.replace(text, "")
        return nonBreakingSpacePattern.replace(invisibleRemoved, " ").trim()
    }

    @JvmStatic
    fun isChatExport(text: String): Boolean {
        var matches = 0
        // Reads at most 200 lines and returns at the third line that both parses and contains ":
        // ".
        for (line in text.lines().take(200)) {
            val parsed = parseMessageLine(line)
            if (parsed != null && line.contains(": ")) {
                matches++
            }
            if (matches >= 3) return true
        }
        return false
    }

    /** A sender that names nobody: none, blank, or only a phone number. */
    @JvmStatic
    fun isGenericName(name: String?): Boolean = name.isNullOrBlank() || isPhoneNumber(name)

    @JvmStatic
    fun isPhoneNumber(value: String): Boolean {
        val cleaned = cleanText(value)
        return if (phoneNumberPattern.matches(cleaned)) {
            // E.g. "98765-43210" passes with 10 digits; "(555) 0101" fits the pattern but has only
            // 7.
            cleaned.count { it.isDigit() } >= 8
        } else {
            false
        }
    }

    @JvmStatic
    fun parseMessageLine(rawLine: String): ParsedLine? {
        val line = DraftUtils.normalizeDigits(rawLine)
            .replace(nonBreakingSpacePattern, " ")

        val matcher = messageLinePattern.find(line, 0) ?: return null
        val g = matcher.groupValues

        val hour = g[4].toInt()
        val minute = g[5].toInt()
        // Rejects an hour above 24 or a minute above 59; seconds are not range-checked.
        if (hour > 24 || minute > 59) return null

        // A four-digit first part means year-first order, so the third part may have at most two
        // digits. Otherwise the first two parts must each be 1–31 and the third 2–4 digits, so
        // both day-first and month-first input pass.
        val isIso = g[1].length == 4
        if (isIso) {
            if (g[2].toInt() !in 1..31 || g[3].length > 2) return null
        } else {
            if (g[1].toInt() !in 1..31 || g[2].toInt() !in 1..31 || g[3].length !in 2..4) return null
        }

        // Parts are stored in match order whatever the format; isIso records which order applies.
        val y = g[1].toInt()
        val m = g[2].toInt()
        val d = g[3].toInt()
        val s = g[6].toIntOrNull() ?: 0

        // Lowercasing and dropping dots and spaces turns "P. M." and "p.m." into "pm"; no marker
        // gives an empty string.
        val amMarker = g[7].lowercase().replace(Regex("[.\\s]"), "")
        // Offset in the normalized line where the body begins, e.g. at "Shop" in "... 10:15 pm -
        // Shop: hi".
        val bodyStart = matcher.groups[8]?.range?.first ?: line.length

        return ParsedLine(y = y, m = m, d = d, isIso = isIso, h = hour, min = minute, sec = s, amMarker = amMarker, bodyStart = bodyStart)
    }

    @JvmStatic
    fun isSameSender(sender1: String, sender2: String): Boolean {
        val clean1 = cleanText(sender1).lowercase()
        val clean2 = cleanText(sender2).lowercase()
        // Blank names never match, not even each other.
        if (clean1.isEmpty() || clean2.isEmpty()) return false
        if (clean1 == clean2) return true

        // Phone senders match on their last 10 digits: "+12 34567 89012" and "034567 89012" both
        // reduce to "3456789012".
        if (isPhoneNumber(clean1) && isPhoneNumber(clean2)) {
            val digits1 = clean1.filter { it.isDigit() }.takeLast(10)
            val digits2 = clean2.filter { it.isDigit() }.takeLast(10)
            return digits1 == digits2
        }
        return false
    }
}
