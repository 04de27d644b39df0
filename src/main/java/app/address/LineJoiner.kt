package app.address

internal object LineJoiner {

    /** A line holding only a clock time, optionally followed by read ticks. */
    val CLOCK_LINE = Regex("^\\s*\\d{1,2}[:.]\\d{2}\\s*(?:[ap]\\.?m\\.?)?\\s*[\u2713\u2714\u221avV\u2705\u2611]{0,3}\\s*$",
        RegexOption.IGNORE_CASE)

    /** A clock time (with optional ticks) at the end of a line. */
    val TRAILING_CLOCK = Regex("\\s+(\\d{1,2}[:.]\\d{2}\\s*(?:[ap]\\.?m\\.?)?)\\s*[\u2713\u2714\u221avV\u2705\u2611]{0,3}\\s*$",
        RegexOption.IGNORE_CASE)

    /** A time preposition at the end of a line ("at", "by", "baje", …). */
    val TIME_WORD_TAIL = Regex("(?:\\b(?:at|by|till|until|from|to|before|after|around|@|on|about|approx)|\u0aac\u0aaa\u0acb\u0ab0\u0ac7|\u0ab8\u0abe\u0a82\u0a9c\u0ac7|\u0ab8\u0ab5\u0abe\u0ab0\u0ac7|\u0935\u091c\u0947|\u092c\u091c\u0947|baje|vagye)\\s*$",
        RegexOption.IGNORE_CASE)

    /** Status bar and chat app chrome lines. */
    val CHAT_CHROME_LINE = Regex("^\\s*(?:[\u2190<\u2039\u203a>\u22ee\u22ef\u2026\u2022\u00b7]+\\s*)?(?:5g\\+?|4g\\+?|3g|lte|volte|vo\\s?wifi|wi-?fi|vpn|e|h\\+?|\\d{1,3}\\s?%|\\d+\\s?kb/s|\\d+(?:\\.\\d+)?\\s?mb/s|battery.*|airplane mode|type a message|message|messages|search|search or type url|ask meta ai|write a message|reply|forward|compose|new chat|calls?|status|updates|communities|chats|today|yesterday|aaj|kal|home|back|recents|end-to-end encrypted.*|messages and calls are end-to-end encrypted.*|tap here for contact info|tap to unblock|online|typing\\.{0,3}|last seen.*|click here for contact info|missed voice call|missed video call|you deleted this message|this message was deleted|view once|photo|video|voice message|document|gif|sticker|contact|location)\\s*$",
        RegexOption.IGNORE_CASE)

    /** Mail / social app action buttons. */
    val UI_ACTION_LINE = Regex("^(?:reply(?:\\s+all)?|forward|archive|delete|snooze|more|inbox|primary|social|promotions|updates|forums|starred|sent|drafts|spam|trash|compose|connect|message|follow|like|comment|share|send|save|home|my network|post|notifications|jobs|search|menu|back|call|video|camera|attach|mic)$",
        RegexOption.IGNORE_CASE)

    /** "Date:", "Sent on:", "Invoice date -" and similar headers. */
    val DATE_HEADER = Regex("^\\s*(?:invoice\\s+|order\\s+|bill\\s+|posting\\s+)?(?:date|dated|sent|received|posted|created|issued|printed|generated)\\s*(?:on|at)?\\s*[:\\-]",
        RegexOption.IGNORE_CASE)

    /** Weekday, month and relative-time words. */
    val DATE_TIME_WORDS = Regex("\\b(?:mon|tue|wed|thu|fri|sat|sun)[a-z]*\\b|\\b(?:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\b|\\b(?:am|pm|ago|to|me|at|on|today|yesterday|days?|hours?|mins?|minutes?|from|ist|gmt|utc)\\b",
        RegexOption.IGNORE_CASE)

    val TO_FROM_LINE = Regex("^\\s*(?:to|from)\\s+.{1,40}$", RegexOption.IGNORE_CASE)

    val DAY_WORD_LINE = Regex("^\\s*(?:today|yesterday)\\s*$", RegexOption.IGNORE_CASE)

    /** Weekday or month word, or a digit-separator-digit date fragment. */
    val DATE_HINT = Regex("\\b(?:mon|tue|wed|thu|fri|sat|sun)[a-z]*\\b|\\b(?:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\b|\\d[/-]\\d",
        RegexOption.IGNORE_CASE)

    /** A short label followed by a colon at the start of a line. */
    val LABEL_PREFIX = Regex("^\\s*(?:[A-Za-z][A-Za-z ./&]{1,24}|[\\p{L}\\p{M} ]{2,16})\\s*[:\uff1a]")

    val startsBullet = Regex("^\\s*(?:[-\u2022*\u00b7\u25aa\u25cf\u25cb]|\\d{1,2}[.)])\\s")

    val COMPANY_SUFFIX = Regex("^(?:pvt|private|ltd|limited|llp|inc|corp|co)\\b", RegexOption.IGNORE_CASE)

    /** Sender/date/etc. headers that keep their own line. */
    val HEADER_COLON = Regex("^\\s*(?:from|to|cc|bcc|subject|date|sent|when|where|who|name|phone|mobile|email|e-mail|address|company|customer|regards|thanks)\\b",
        RegexOption.IGNORE_CASE)

    /** OCR join: decides which line breaks become spaces. */
    fun joinWrappedLines(text: String): String {
        // CR characters are removed and each line is trimmed, so Windows line endings and
        // indentation do not affect the length and first-character tests.
        val lines = text.replace("\r", "").lines().map { it.trim() }
        // Widest line; long lines close to it are treated as wrapped.
        val maxLen = lines.maxOfOrNull { it.length } ?: 0
        val out = StringBuilder()
        lines.forEachIndexed { i, line ->
            if (line.isEmpty()) {
                // Together with the newline the previous line emits (its next line is empty), this
                // keeps a blank line as a paragraph break.
                out.append('\n')
                return@forEachIndexed
            }
            out.append(line)
            val next = lines.getOrNull(i + 1) ?: ""
            val endsSentence = Regex("[.!?:;\u0964]$").containsMatchIn(line)
            val glue = when {
                // company suffix ("Pvt", "Ltd", …) continuing a short capitalized name
                next.isNotEmpty() && COMPANY_SUFFIX.containsMatchIn(next) && line.length < 60 &&
                    line.first().isUpperCase() -> ' '
                next.isEmpty() || endsSentence -> '\n'
                // labels, bullets and headers start their own line
                LABEL_PREFIX.containsMatchIn(next) || startsBullet.containsMatchIn(next) ||
                    HEADER_COLON.containsMatchIn(next) ||
                    (LABEL_PREFIX.containsMatchIn(line) && line.length < 40) -> '\n'
                // A lowercase start is read as a sentence carried over from the line above.
                next.first().isLowerCase() -> ' '
                // Indic-script continuation or a long line close to the widest one
                next.first() in '\u0900'..'\u0dff' && line.length > 22 ||
                    line.length > 22 && line.length >= maxLen * 0.55 -> ' '
                else -> '\n'
            }
            // The last line also gets a glue character, which is always a newline because its next
            // line is empty.
            out.append(glue)
        }
        return out.toString()
    }
}
