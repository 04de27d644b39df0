package app.assist.state

import app.calls.AssistUtils

/**
 * Classifies screen text lines as status-bar / app-chrome noise and
 * recognises WhatsApp screen layouts from them.
 */
// <editor-fold desc="Noise detector">
internal object NoiseLineDetector {

    // -----------------------------------------------------------------
    // Pattern constants
    // -----------------------------------------------------------------

    val MESSAGE_PROMPT_PATTERN = Regex(
        "(?i)type a message|write a message|સંદેશ લખો|संदेश लिखें"
    )

    val TAB_NAME_PATTERN = Regex(
        "(?i)^(?:chats|updates|calls|communities|status|channels)$"
    )

    /**
     * Matches clock text such as "9:41" or "10.05 pm", optionally followed by a space and up to
     * five more characters.
     */
    val TIME_PATTERN = Regex(
        "^\\d{1,2}[:.]\\d{2}(\\s?[ap]\\.?m\\.?)?(\\s.{0,5})?$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Bare numbers of one to three digits also count as noise, with or without a percent sign.
     */
    val BATTERY_PATTERN = Regex("^\\d{1,3}\\s?(%.{0,3})?$")

    /**
     * Single letters such as "E" or "R" count as network indicators, as do speeds like "1.5 KB/s".
     */
    val NETWORK_PATTERN = Regex(
        "(?i)^(?:[2-5]G\\+?|LTE|VoLTE|VoWiFi|Wi-?Fi|H\\+?|E|R)" +
            "(?:\\s+.{0,8})?$|^\\d+(?:\\.\\d+)?\\s?[KM]B/s$"
    )

    val ARROWS_PATTERN = Regex("^[\\s<>←‹«‹‹⟵\\u2190-\\u2194]+$")

    val INFO_LABEL_PATTERN = Regex(
        "(?i)contact info|business info|view in address book|" +
            "media, links|starred messages|disappearing messages|^(?:audio|video)$|^call$"
    )

    val STATUS_PATTERN = Regex(
        "(?i)^(?:online|typing.*|last seen.*|business account|" +
            "official business account|tap here for .*|click here for .*)$"
    )

    /**
     * Anchored at both ends, so the whole line must be 8 to 18 digits, spaces, dashes or
     * parentheses, with an optional leading plus.
     */
    val PHONE_PATTERN = Regex("^\\+?[\\d\\s\\-()]{8,18}$")

    // -----------------------------------------------------------------
    // Cleaning pipeline
    // -----------------------------------------------------------------

    fun cleanLines(list: List<String>): List<String> =
        list.map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Cleans [list] and drops every line that [isNoiseLine] classifies as noise.
     */
    fun withoutNoise(list: List<String>): List<String> =
        cleanLines(list).filterNot { isNoiseLine(it) }

    // -----------------------------------------------------------------
    // Structural classifiers
    // -----------------------------------------------------------------

    /**
     * True when a cleaned line carries a contact/business info label, or when the
     * first line is not a [PHONE_PATTERN] number but the second one is, with at least 8 digits.
     */
    fun isContactCard(list: List<String>): Boolean {
        val t = withoutNoise(list)
        if (t.any { INFO_LABEL_PATTERN.containsMatchIn(it) }) return true
        if (t.size >= 2 && !PHONE_PATTERN.containsMatchIn(t[0])) {
            // The pattern alone also accepts lines of only dashes, spaces or parentheses, so 8
            // real digits are required; "+91 98765 43210" has 12.
            val pn = t[1].count { it.isDigit() }
            if (PHONE_PATTERN.containsMatchIn(t[1]) && pn >= 8) return true
        }
        return false
    }

    /**
     * True when at least two of the first nine cleaned lines are tab labels.
     */
    fun isTabBar(lines: List<String>): Boolean {
        var hits = 0
        // Only the top nine lines are checked.
        for (part in cleanLines(lines).take(9)) {
            if (TAB_NAME_PATTERN.containsMatchIn(part)) {
                hits++
            }
        }
        // Two hits are required, so a single chat titled like a tab does not count.
        return hits >= 2
    }

    fun isNoiseLine(line: String): Boolean {
        val t = line.trim()
        if (t.isEmpty()) return true
        if (TIME_PATTERN.containsMatchIn(t) ||
            BATTERY_PATTERN.containsMatchIn(t) ||
            NETWORK_PATTERN.containsMatchIn(t)
        ) {
            return true
        }
        if (ARROWS_PATTERN.containsMatchIn(t)) return true
        // A line made only of punctuation or symbols is noise.
        return t.none { it.isLetterOrDigit() }
    }

    /**
     * True when [line] has no digits, few symbols, and its letters spell
     * "message", "typeamessage" or "writeamessage" with small deviations.
     */
    fun isStatusLine(line: String): Boolean {
        val t = line.trim()
        if (t.isEmpty()) return false
        if (t.count { it.isDigit() } > 0) return false
        // More than 12 characters that are neither letters nor ignorable reject the line.
        if (t.count { !it.isLetter() && !it.isWhitespace() } > 12) return false
        val a = t.filter { it.isLetter() }.lowercase()
        // Only same-length substitutions pass. "Typo a messagx" matches, but "Type a mesage" does
        // not, because it has 11 letters against 12.
        return differsByAtMost(1, a, "message") ||
            differsByAtMost(2, a, "typeamessage") ||
            differsByAtMost(2, a, "writeamessage")
    }

    // -----------------------------------------------------------------
    // Leaf helpers
    // -----------------------------------------------------------------

    fun differsByAtMost(max: Int, a: String, b: String): Boolean =
        a.length == b.length && a.indices.count { x -> a[x] != b[x] } <= max

    /** True if [appPackage] mentions WhatsApp or [visibleUrl] is on WhatsApp Web. */
    fun isWhatsappWebUrl(appPackage: String?, visibleUrl: String?): Boolean =
        (appPackage != null && appPackage.contains("whatsapp", ignoreCase = true)) ||
            (visibleUrl != null && AssistUtils.regexFind("(?i)^https?://web\\.whatsapp\\.com", "compile(...)", visibleUrl))

    /**
     * True when the first cleaned line looks like a name header: not a contact card,
     * not a tab label, at most 48 chars and with a letter or digit. With [chatWhatsApp],
     * a second line is required that is a status line or at most 40 chars long.
     */
    fun isSenderLine(lines: List<String>, chatWhatsApp: Boolean): Boolean {
        // Raw lines are passed here because the contact-card check cleans them itself.
        if (isContactCard(lines)) return false
        val s = withoutNoise(lines)
        val n = s.firstOrNull() ?: return false
        if (TAB_NAME_PATTERN.containsMatchIn(n) || n.length > 48) return false
        if (!n.any { it.isLetterOrDigit() }) return false
        if (chatWhatsApp) {
            if (s.size < 2) return false
            val sub = s[1]
            // Any second line of 40 chars or fewer qualifies, so the status pattern only decides
            // for longer lines.
            if (STATUS_PATTERN.containsMatchIn(sub) || sub.length <= 40) {
                return true
            }
            return false
        }
        return true
    }

    // -----------------------------------------------------------------
    // Chat-screen detection
    // -----------------------------------------------------------------

    /**
     * True when one of the last four cleaned lines is the message prompt of a
     * compose box, exactly or as a close match (see [isStatusLine]).
     */
    fun isChatScreen(lines: List<String>): Boolean {
        val cleaned = cleanLines(lines)
        // Only the last four lines are checked.
        val tail = cleaned.takeLast(4)
        if (tail.any { MESSAGE_PROMPT_PATTERN.containsMatchIn(it) }) return true
        val bottom = tail.takeLast(4)
        return bottom.any { isStatusLine(it) }
    }
}
// </editor-fold>
