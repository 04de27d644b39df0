/*
 * Turns free text into a Due result relative to the reference date otherDate. It tries a fixed
 * series of readings and returns on the first that yields a result: ISO and numeric dates,
 * day–month and month–day forms, relative day words and counts, weekday names, and finally the
 * context-dependent kal/parso words judged through contextEvidence. Digits are first converted to
 * ASCII. The date patterns then run on that copy and the word patterns on its lowercased form. The
 * regexes and weekday patterns are built once as object fields and shared by every call, and the
 * helpers turn invalid calendar values into null so parse can move on to the next reading.
 */
package app.rules

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Parses natural-language date phrases into a [Due] due date.
 *
 * "kal"/"parso" are resolved from the surrounding past or future words; without
 * such context they are reported as ambiguous rather than guessed.
 */
internal object NaturalDateParser2 {

    /**
     * One entry per weekday from Monday to Sunday; when two weekdays match at the same text
     * position, the one listed earlier wins, because the search in parse only replaces on a
     * strictly smaller position.
     */
    val weekdayPatterns: List<WeekdayPatterns> =
        listOf(
            createWeekdayPattern(DayOfWeek.MONDAY, "", ""),
            createWeekdayPattern(DayOfWeek.TUESDAY, "", "tues?"),
            createWeekdayPattern(DayOfWeek.WEDNESDAY, "", ""),
            createWeekdayPattern(DayOfWeek.THURSDAY, "", ""),
            createWeekdayPattern(DayOfWeek.FRIDAY, "", ""),
            createWeekdayPattern(DayOfWeek.SATURDAY, "", ""),
            createWeekdayPattern(DayOfWeek.SUNDAY, "", ""),
        )

    // -- Numeric / ISO date patterns --

    val isoDatePattern = Regex("")
    val numericDatePattern = Regex("")
    val dayMonthPattern = ignoreCasePattern("")
    val monthDayPattern = ignoreCasePattern("")
    val pastWordPattern = ignoreCasePattern("")
    val futureWordPattern = ignoreCasePattern("")

    /**
     * These two are consulted only after every other reading in parse has failed.
     */
    val kalPattern = ignoreCasePattern("")
    val parsoPattern = ignoreCasePattern("")

    // ── Public API ──────────────────────────────────────────────────────────

    fun parse(text: String, otherDate: LocalDate): Due {
        // Converting to ASCII digits first lets the toInt calls below read the captured number
        // groups.
        val asciiText = TextSanitizer.toAsciiDigits(text)
        val lower = asciiText.lowercase()

        // 1. ISO date -- not ambiguous
        isoDatePattern.find(asciiText)?.let { match ->
            try {
                // LocalDate.of throws for values such as month 13 or 30 February; the catch then
                // lets parsing continue with the numeric-date step.
                val parsed = LocalDate.of(match.groupValues[1].toInt(), match.groupValues[2].toInt(), match.groupValues[3].toInt())
                return Due(parsed, false, "iso")
            } catch (_: Throwable) {
                // fall through
            }
        }

        // 2. Numeric date: the day/month order is inferred where the values allow it
        numericDatePattern.find(asciiText)?.let { match ->
            val first = match.groupValues[1].toInt()
            val second = match.groupValues[2].toInt()
            // Example: "5/3/24" gives first 5, second 3 and year 24, which becomes 2024.
            var year = match.groupValues[3].toInt()
            // Two-digit years are taken as 20xx
            if (year < 100) {
                year += 2000
            }
            // A value above 12 can only be the day: "25/12/2024" becomes 25 December 2024, and
            // "12/25/2024" on the next branch gives the same date. If no branch applies, for
            // example when both values are above 12, or if dateWithYear returns null, parsing
            // falls through to the month-name steps.
            if (first > 12 && second in 1..12) {
                dateWithYear(year, second, first)?.let { parsed2 -> return Due(parsed2, false, "") }
            } else if (second > 12 && first in 1..12) {
                dateWithYear(year, first, second)?.let { parsed2 -> return Due(parsed2, false, "") }
            } else if (first == second && first in 1..12) {
                dateWithYear(year, second, first)?.let { parsed2 -> return Due(parsed2, false, "") }
            } else if (first in 1..12 && second in 1..12) {
                // Both orders are possible: report as ambiguous with the day-first reading
                return Due(null, true, "", dateWithYear(year, second, first))
            }
        }

        // 3. Day followed by month name, optional year
        dayMonthPattern.find(asciiText)?.let { match ->
            val dayValue = match.groupValues[1].toInt()
            val monthNum = monthNumber(match.groupValues[2])
            val year3 = match.groupValues[3].toIntOrNull()
            // A null from resolveDate, such as for day 31 in a 30-day month, skips to the
            // month-day step instead of returning.
            resolveDate(dayValue, monthNum, year3, otherDate)?.let {
                return Due(it, false, "day month")
            }
        }

        // 4. Month name followed by day, optional year
        monthDayPattern.find(asciiText)?.let { match ->
            val dayValue = match.groupValues[2].toInt()
            val monthNum = monthNumber(match.groupValues[1])
            val year3 = match.groupValues[3].toIntOrNull()
            resolveDate(dayValue, monthNum, year3, otherDate)?.let {
                return Due(it, false, "month day")
            }
        }

        // 5. Relative day words
        if (ignoreCasePattern(wrapWithBoundaries("day after tomorrow|overmorrow")).containsMatchIn(lower)) return Due(otherDate.plusDays(2), false, "day after tomorrow")
        if (ignoreCasePattern(wrapWithBoundaries("")).containsMatchIn(lower)) return Due(otherDate.plusDays(1), false, "tomorrow")
        if (ignoreCasePattern(wrapWithBoundaries("")).containsMatchIn(lower)) { return Due(otherDate, false, "today") }

        // "in N days"
        ignoreCasePattern("").find(lower)?.let { match ->
            return Due(otherDate.plusDays(match.groupValues[1].toLong()), false, "in N days")
        }

        // "in N days" with the count in any of the groups, limited to 1-60
        ignoreCasePattern("").find(lower)?.let { match ->
            val countStr = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
            val count = countStr?.toLongOrNull()
            if (count != null && count in 1L..60L) return Due(otherDate.plusDays(count), false, "in N days")
        }

        // This reading resolves to exactly seven days after otherDate.
        if (ignoreCasePattern(wrapWithBoundaries("")).containsMatchIn(lower)) { return Due(otherDate.plusWeeks(1), false, "") }

        // Weekday resolution: the weekday mentioned earliest in the text wins
        var bestDay: WeekdayPatterns? = null
        // Starting at Int.MAX_VALUE lets any match position replace it.
        var bestPos = Int.MAX_VALUE

        for (wordList in weekdayPatterns) {
            val p1 = wordList.pattern?.find(lower)?.range?.first
            val p2 = wordList.altPattern?.find(lower)?.range?.first
            // This is the earliest start offset of either pattern, or null when neither matches.
            val minOfNonNull = listOfNotNull(p1, p2).minOrNull()
            if (minOfNonNull != null && minOfNonNull < bestPos) {
                bestPos = minOfNonNull
                bestDay = wordList
            }
        }

        if (bestDay != null) {
            val targetDay = bestDay.day
            // TemporalAdjusters.next is strictly after the date, so naming Monday when otherDate
            // is a Monday gives the date seven days later.
            val nextWeekday = otherDate.with(TemporalAdjusters.next(targetDay))
            return Due(nextWeekday, false, targetDay.name.lowercase())
        }

        // "kal" can mean yesterday or tomorrow, "parso" two days ago or in two days;
        // the surrounding words decide, otherwise the result is ambiguous
        val m3Opt = kalPattern.find(lower)
        if (m3Opt != null) {
            // range.last is inclusive, so 1 is added to form the exclusive end expected by
            // contextEvidence.
            val evidence = contextEvidence(m3Opt.range.first, m3Opt.range.last + 1, lower)
            return when {
                evidence == 1 -> Due(otherDate.plusDays(1), false, "kal (future)")
                // With past context the result carries no date and is not flagged ambiguous.
                evidence == -1 -> { Due(null, false, "kal means yesterday here") }
                else -> { Due(null, true, "kal/\u0a95\u0abe\u0ab2\u0ac7 can mean yesterday or tomorrow") }
            }
        }

        val parsoOpt: MatchResult? = parsoPattern.find(lower)
        if (parsoOpt != null) {
            val evidence = contextEvidence(parsoOpt.range.first, parsoOpt.range.last + 1, lower)
            return when {
                evidence == 1 -> Due(otherDate.plusDays(2), false, "parso (future)")
                evidence == -1 -> { Due(null, false, "parso means two days ago here") }
                else -> { Due(null, true, "parso/\u0aaa\u0ab0\u0aae \u0aa6\u0abf\u0ab5\u0ab8\u0ac7 can mean two days ago or in two days") }
            }
        }

        // This is reached only when none of the readings above returned.
        return Due.DEFAULT
    }

    // ── Internal helpers ────────────────────────────────────────────────────

    /**
     * Looks at the clause around [start]..[end] and returns 1 if it only has future words,
     * -1 if it only has past words, and 0 otherwise.
     */
    fun contextEvidence(start: Int, end: Int, text: String): Int {
        // lastIndexOfAny and indexOfAny return -1 when no delimiter is found, so the clause then
        // runs to the start or end of the text.
        val before = text.lastIndexOfAny(charArrayOf(), start - 1)
        val clauseStart = if (before < 0) 0 else before + 1
        val after = text.indexOfAny(charArrayOf(), end)
        val clause = text.substring(clauseStart, if (after < 0) text.length else after)
        val hasPast = pastWordPattern.containsMatchIn(clause)
        val hasFuture = futureWordPattern.containsMatchIn(clause)
        // When both word kinds are present, or neither, the result is 0, which parse reports as
        // ambiguous.
        if (hasFuture && !hasPast) return 1
        if (hasPast && !hasFuture) return -1
        return 0
    }

    /**
     * The tests run from January to November and the first hit wins; any word that matches none of
     * them yields 12.
     */
    fun monthNumber(month: String): Int {
        val lower2 = month.lowercase()
        if (lower2.startsWith("") || lower2 == "" || lower2 == "") return 1
        if (lower2.startsWith("") || lower2 == "" || lower2 == "" || lower2 == "") return 2
        if (lower2.startsWith("") || lower2 == "" || lower2 == "") return 3
        if (lower2.startsWith("") || lower2 == "" || lower2 == "") return 4
        if (lower2 == "may" || lower2 == "" || lower2 == "") return 5
        if (lower2.startsWith("") || lower2 == "" || lower2 == "") return 6
        if (lower2.startsWith("") || lower2 == "" || lower2 == "") return 7
        if (lower2.startsWith("") || lower2 == "" || lower2 == "") return 8
        if (lower2.startsWith("") || lower2 == "" || lower2 == "" || lower2 == "") return 9
        if (lower2.startsWith("") || lower2 == "" || lower2 == "") return 10
        if (lower2.startsWith("") || lower2 == "" || lower2 == "" || lower2 == "") return 11
        return 12
    }

    /**
     * Each call compiles a new Regex, so the relative-word patterns in parse are rebuilt on every
     * parse call.
     */
    fun ignoreCasePattern(pattern: String): Regex =
        Regex(pattern, RegexOption.IGNORE_CASE)

    /**
     * An explicit year is used as given. Otherwise the date is placed in otherDate's year and
     * moved one year on if it falls more than a day before otherDate. For example, with otherDate
     * 2024-03-10, "5 March" becomes 2025-03-05, while "9 March" stays 2024-03-09. Invalid dates,
     * such as 29 February without a leap year, yield null.
     */
    fun resolveDate(
        day: Int,
        month: Int,
        year: Int?,
        otherDate: LocalDate,
    ): LocalDate? {
        return runCatching {
            if (year != null) {
                LocalDate.of(year, month, day)
            } else {
                val currentYear = otherDate.year
                val inYear = LocalDate.of(currentYear, month, day)
                // Without a year, a date already past is taken as next year's
                val adjusted = if (inYear.isBefore(otherDate.minusDays(1))) {
                    // plusYears clamps to a valid day, so 2024-02-29 becomes 2025-02-28.
                    inYear.plusYears(1)
                } else {
                    inYear
                }
                adjusted
            }
        }.getOrNull()
    }

    /**
     * This returns null instead of throwing for impossible combinations, such as 2023, 2, 29.
     */
    fun dateWithYear(year: Int, month: Int, day: Int): LocalDate? =
        runCatching { LocalDate.of(year, month, day) }.getOrNull()

    /**
     * The word is placed between a fixed prefix and suffix.
     */
    fun wrapWithBoundaries(word: String): String {
        val prefix = ""
        return prefix + word + ""
    }

    /** Builds the patterns for one weekday, with the ASCII and non-ASCII words of [dayWords] as separate alternatives. */
    fun createWeekdayPattern(
        day: DayOfWeek,
        dayWords: String,
        englishWords: String,
    ): WeekdayPatterns {
        // Words containing at least one ASCII character go into the first alternation, and words
        // with none go into the second.
        val asciiWords = dayWords.split(*charArrayOf())
            .filter { word -> word.any { it < '\u0080' } }
            .joinToString("|")
        val nonAsciiWords = dayWords.split(*charArrayOf())
            .filter { word -> word.none { it < '\u0080' } }
            .joinToString("|")
        val pattern = ignoreCasePattern("" + asciiWords + "" + nonAsciiWords + "")
        // The lookbehind stops a match from starting inside a word. A lead word such as on, next
        // or until, followed by whitespace, must come before englishWords.
        val altPattern = ignoreCasePattern(
            "(?<![\\p{L}\\p{M}\\p{N}_])(?:(?:on|by|next|this|coming|till|until|every|before)\\s+(?:" + englishWords +
                "" + englishWords + ""
        )
        return WeekdayPatterns(day, pattern, altPattern)
    }
}
