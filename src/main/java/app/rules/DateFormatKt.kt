/*
 * Turns a date, plus an optional time, into short English text relative to a given today;
 * formatDateTime joins the relative date with formatTime when a time is present.
 */
package app.rules

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale

val englishLocale: Locale = Locale.ENGLISH

fun formatRelativeDate(date: LocalDate, today: LocalDate): String {
    val diff = date.toEpochDay() - today.toEpochDay()
    return when {
        diff == 0L -> "Today"
        diff == 1L -> "Tomorrow"
        // Negative diffs skip this branch, so past dates show as day and month.
        diff in 2..6 -> date.dayOfWeek.getDisplayName(TextStyle.FULL, englishLocale)
        date.year == today.year ->
            "${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.SHORT, englishLocale)}"
        else ->
            "${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.SHORT, englishLocale)} ${date.year}"
    }
}

/**
 * Hour 0 shows as 12 am, and 13:05 shows as 1:05 pm.
 */
fun formatTime(t: LocalTime) =
    "${(t.hour % 12).let { if (it == 0) 12 else it }}:${"%02d".format(t.minute)} ${if (t.hour < 12) "am" else "pm"}"

fun formatDateTime(date: LocalDate, time: LocalTime?, today: LocalDate) =
    formatRelativeDate(date, today) + time?.let { " " + formatTime(it) }.orEmpty()
