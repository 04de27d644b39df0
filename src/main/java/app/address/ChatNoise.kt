package app.address

/**
 * What a chat screen adds around the messages themselves: times and day headers, sender labels,
 * system notices and the app's own controls. LeadExtractor drops these lines before it reads the
 * text.
 */
object ChatNoise {

    private const val clock = "\\d{1,2}[:.]\\d{2}(?:\\s?[ap]\\.?m\\.?)?"

    private const val weekday = "mon|tue|wed|thu|fri|sat|sun|monday|tuesday|wednesday|thursday|friday|saturday|sunday"

    private const val month =
        "jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec|january|february|march|april|june|july|august|september|october|november|december"

    /** A line that is only a message time or a date stamp, e.g. "10:45 am" or "12/03/2024, 18:02". */
    val timestampLine = Regex(
        "^\\s*(?:\\[?\\d{1,4}[/.\\-]\\d{1,2}[/.\\-]\\d{1,4},?\\s*)?$clock\\]?\\s*$",
        RegexOption.IGNORE_CASE
    )

    /** A message time at the end of a line, with the read ticks a chat app puts after it. */
    val trailingTime = Regex("\\s+$clock\\s*[\u2713\u2714\u2705]*\\s*$", RegexOption.IGNORE_CASE)

    /** Text before a time that marks a call notice or a presence line rather than a message. */
    val nonMessagePrefix = Regex(
        "(?:missed (?:voice |video )?call|voice call|video call|last seen|online|typing|call back)\\W*$",
        RegexOption.IGNORE_CASE
    )

    /** A message status shown before its time. */
    val statusPrefix = Regex("(?:edited|forwarded|pinned|starred)\\W*$", RegexOption.IGNORE_CASE)

    /** The app's own controls and notices. */
    val uiNoise = Regex(
        "^\\s*(?:type a message|tap (?:here )?for (?:more )?info|tap to (?:view|load|retry)|" +
            "online$|typing\u2026?$|typing\\.\\.\\.$|last seen\\b|messages (?:and calls )?are end-to-end encrypted|" +
            "unread messages?$|\\d+ unread messages?$|view (?:contact|profile)$|search$|mute$|block$|report$)",
        RegexOption.IGNORE_CASE
    )

    /** Times, day and month names and the like; a line with nothing else left is a time stamp. */
    val timeToken = Regex(
        "\\b(?:$clock|\\d{1,4}|[ap]\\.?m\\.?|today|yesterday|$weekday|$month|at|ago|min|mins|hours?|days?)\\b",
        RegexOption.IGNORE_CASE
    )

    /** A day header between messages: "Today", "Yesterday", a weekday or a date. */
    val dayHeader = Regex(
        "^\\s*(?:today|yesterday|$weekday|\\d{1,2}\\s+(?:$month)(?:\\s+\\d{4})?|(?:$month)\\s+\\d{1,2}(?:,?\\s+\\d{4})?|\\d{1,2}[/.\\-]\\d{1,2}[/.\\-]\\d{2,4})\\s*$",
        RegexOption.IGNORE_CASE
    )

    /** A line that only names who wrote the next message: "You", "~ Ravi" or a bare number. */
    val senderLine = Regex("^(?:you|~\\s?.{1,40}|\\+?\\d[\\d\\s\\-()]{7,18}\\d)$", RegexOption.IGNORE_CASE)

    /** A notice the chat app writes itself. */
    val systemLine = Regex(
        "^\\s*(?:.{1,40}\\s(?:added|removed|left|joined|changed (?:the )?(?:group|subject|icon|description|this group's)).*|" +
            "you (?:added|removed|left|joined|created|changed|blocked|unblocked).*|" +
            "this message was deleted|you deleted this message|<media omitted>|image omitted|video omitted|" +
            "missed (?:voice |video )?call.*|messages (?:and calls )?are end-to-end encrypted.*|" +
            ".{1,40} created (?:group|this group).*|disappearing messages.*)$",
        RegexOption.IGNORE_CASE
    )

    /** A notice that is never message text, even outside a chat layout. */
    val strongSystemLine = Regex(
        "^\\s*(?:messages (?:and calls )?are end-to-end encrypted.*|this message was deleted|you deleted this message|" +
            "<media omitted>|disappearing messages.*)$",
        RegexOption.IGNORE_CASE
    )

    private val inlineMarks = Regex(
        "<this message was edited>|\\(edited\\)|<media omitted>|\\bforwarded\\b(?:\\s+many times)?\\s*:?",
        RegexOption.IGNORE_CASE
    )

    /** [text] without notices and markers, one space between words and no empty lines. */
    fun clean(text: String): String =
        text.lines()
            .filterNot { uiNoise.containsMatchIn(it) || strongSystemLine.matches(it) }
            .map { inlineMarks.replace(it, " ").replace(Regex("[ \\t]+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
}
