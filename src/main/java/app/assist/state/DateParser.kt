/*
 * Turns short date phrases into a LocalDate relative to the given now. parseDate cleans the text
 * with TextNormalizer, then tries today words, yesterday words, a weekday name, two month-word
 * patterns and a numeric pattern, in that order, and the first one that succeeds decides the
 * result.
 */
package app.assist.state

import android.annotation.SuppressLint
import java.time.LocalDate

@SuppressLint("NewApi")
internal object DateParser {
    val monthAbbreviations = listOf("", "", "", "", "", "", "", "", "", "", "", "")
    val weekdayNames = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")

    val todayWords = Regex("")
    val yesterdayWords = Regex("")

    /**
     * Looks up the first three lowercased characters in monthAbbreviations and returns the
     * position plus one, so the first entry gives 1; an unlisted prefix gives null.
     */
    fun parseMonth(input: String): Int? {
        val lower = input.lowercase()
        val prefix = lower.take(3)
        val index = monthAbbreviations.indexOf(prefix)
        if (index >= 0) return index + 1
        return null
    }

    fun parseDate(input: String, now: java.time.LocalDate): java.time.LocalDate? {
        val cleaned = TextNormalizer.cleanText(input)
        val sanitized = TextNormalizer.sanitize(cleaned)
        val working = sanitized.trim()
        if (working.isEmpty() || working.length > 32) return null
        if (todayWords.matches(working)) return now

        if (yesterdayWords.matches(working)) return now.minusDays(1)

        val weekdayIndex = weekdayNames.indexOf(working.lowercase())
        // Indexes line up with dayOfWeek.value minus one, since Monday is 1. The search starts one
        // day back and covers seven days, so it never returns today: on a Wednesday, monday
        // resolves to two days back.
        if (weekdayIndex >= 0) {
            var step = 1
            var candidate = now.minusDays(step.toLong())
            for (i in 0 until 7) {
                val candidateDay = candidate.dayOfWeek.value - 1
                if (candidateDay == weekdayIndex) return candidate
                step += 1
                candidate = now.minusDays(step.toLong())
            }
        }

        // Group 1 is the day, group 2 the month word and group 3 the year. An unknown month word
        // falls through to the next pattern, but an impossible date returns null at once.
        val monthFirstMatch = "".toRegex().find(working)
        if (monthFirstMatch != null) {
            val monthNum = parseMonth(monthFirstMatch.groupValues[2])
            if (monthNum != null) {
                return dateOrNull(monthFirstMatch.groupValues[3].toInt(), monthNum, monthFirstMatch.groupValues[1].toInt())
            }
        }

        // Here group 1 holds the month word and group 2 the day.
        val dayFirstMatch = "".toRegex().find(working)
        if (dayFirstMatch != null) {
            val monthNum = parseMonth(dayFirstMatch.groupValues[1])
            if (monthNum != null) {
                return dateOrNull(dayFirstMatch.groupValues[3].toInt(), monthNum, dayFirstMatch.groupValues[2].toInt())
            }
        }

        val numericMatch = "".toRegex().find(working)
        if (numericMatch != null) {
            val rawYear = numericMatch.groupValues[3].toInt()
            // Years below 100 get 2000 added, so 99 becomes 2099 while 1999 stays.
            val fullYear = if (rawYear < 100) rawYear + 2000 else rawYear
            return dateOrNull(fullYear, numericMatch.groupValues[2].toInt(), numericMatch.groupValues[1].toInt())
        }

        return null
    }

    // Returns null instead of throwing for an impossible calendar date.
    fun dateOrNull(year: Int, month: Int, day: Int): LocalDate? =
        runCatching { LocalDate.of(year, month, day) }.getOrNull()

}
