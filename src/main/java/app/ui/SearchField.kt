package app.ui

import app.media.UiHelpers

object SearchField {

    val statusPattern = Regex(
        "^(online|typing\\.{0,3}|last seen.*|tap here for .*info|click here for .*info|ઓનલાઇન|ऑनलाइन|છેલ્લે જોયું.*|अंतिम बार.*)$",
        RegexOption.IGNORE_CASE,
    )

    val inputHintPattern = Regex(
        "^(type a message|message|મેસેજ લખો|સંદેશ|संदेश लिखें|संदेश)$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Finds times such as "9:05" or "12:30 pm" anywhere in a line, while statusPattern and
     * inputHintPattern must match a whole line.
     */
    val timePattern = Regex("\\b\\d{1,2}:\\d{2}\\s?(?:am|pm|AM|PM)?\\b")

    fun isChatScreen(lines: List<String>): Boolean {
        val trimmed = ArrayList<String>(lines.size)
        for (line in lines) {
            UiHelpers.addTrimmed(line, trimmed)
        }
        val texts = trimmed.filter { it.isNotEmpty() }

        // Fewer than three non-empty lines never count as a chat screen.
        if (texts.size < 3) return false
        // A status line near the top is enough on its own; otherwise an input hint
        // near the bottom and at least two timestamps are needed.
        val top = texts.take(14)
        if (top.any { it.matches(statusPattern) }) return true
        val bottom = texts.takeLast(8)
        val hasInputHint = bottom.any { it.matches(inputHintPattern) }
        val timestampCount = texts.count { timePattern.containsMatchIn(it) }
        return hasInputHint && timestampCount >= 2
    }
}
