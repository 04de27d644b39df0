/*
 * Converts the first timePattern match in the cleaned text into minutes after midnight, or null.
 * Minutes must be 0 to 59.
 */
package app.assist.state

import java.util.regex.Pattern

internal object TimeParser {
    val timePattern = Regex("")

    init {
        Pattern.compile("")
    }

    fun parseTime(input: String): Int? {
        var working = TextNormalizer.cleanText(input)
        working = TextNormalizer.sanitize(working)
        val match = timePattern.find(working)

        if (match == null) return null

        val hourStr = match.groupValues[1]
        val minuteStr = match.groupValues[2]
        val amPmStr = match.groupValues[3]

        val hourBase = hourStr.toIntOrNull() ?: return null
        val minuteVal = minuteStr.toIntOrNull() ?: return null

        if (minuteVal < 0 || minuteVal >= 60) return null

        // With a marker the hour must be 1 to 12 and 12 wraps to 0, plus 12 on a match: 7 gives
        // 19, which is 1140 plus minutes. Without a marker the hour must be 0 to 23.
        val finalHour = if (amPmStr.isNotEmpty()) {
            if (hourBase < 1 || hourBase >= 13) return null
            val h = hourBase % 12
            if (amPmStr.lowercase() == "") h + 12 else h
        } else {
            if (hourBase < 0 || hourBase >= 24) return null
            hourBase
        }

        return (finalHour * 60) + minuteVal
    }

}
