/*
 * Turns raw deadline strings into Due values and renders them as short English phrases relative to
 * a current instant and zone. parseDeadline produces the instant, date-only flag and zone-local
 * date that describe reads. Both describe and describeDays word day counts through
 * becomeDaysPhrase and use fixed English formatters, so their output does not follow the device
 * locale.
 */
package app.odoo.sync

import app.calls.AssistUtils
import com.synoria.capture.assist.TextHelpers
import app.media.UiHelpers
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object DeadlineFormat {
    val DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    val DAY_MONTH_FORMAT = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    val WEEKDAY_FORMAT = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)

    fun parseDeadline(raw: String?, zone: ZoneId): Due? {
        val value = raw?.let { it.trim() }.orEmpty()
        // Null, blank and the literal "false" mean no deadline; any text that fails to parse also
        // ends as null through the catch below.
        if (value.isEmpty() || value == "false") return null
        return try {
            // Strings of at most ten characters are read as yyyy-MM-dd dates; longer ones are cut
            // to 19 characters, dropping any fraction or offset, and the 'T' is swapped because
            // DATE_TIME_FORMAT needs a space.
            if (value.length <= 10) {
                // A date-only deadline lasts until the final second of that day.
                val date = LocalDate.parse(value)
                val instant = date.plusDays(1).atStartOfDay(zone).toInstant().minusSeconds(1)
                Due(instant, true, date)
            } else {
                val dateTime = LocalDateTime.parse(value.take(19).replace('T', ' '), DATE_TIME_FORMAT)
                // The wall-clock value is taken as UTC, and its calendar date is then taken in the
                // caller's zone, so it can land on a different local day.
                val utcInstant = dateTime.atOffset(ZoneOffset.UTC).toInstant()
                val localDate = utcInstant.atZone(zone).toLocalDate()
                Due(utcInstant, false, localDate)
            }
        } catch (ignored: Exception) {
            null
        }
    }

    fun describe(due: Due?, now: Instant, zone: ZoneId): String {
        if (due == null) return "No deadline"
        val instant = due.instant
        val localDate = due.localDate
        val nowDate = now.atZone(zone).toLocalDate()
        // Counts calendar days in the zone, not elapsed 24-hour spans; negative means the date is
        // past.
        val dayDiff = ChronoUnit.DAYS.between(nowDate, localDate)
        
        if (due.dateOnly) {
            return when {
                dayDiff == 0L -> "due today"
                dayDiff == 1L -> "due tomorrow"
                dayDiff < 0L -> becomeDaysPhrase(-dayDiff) + " overdue"
                dayDiff <= 14L -> TextHelpers.concatTwoBuilder("due in ", becomeDaysPhrase(dayDiff))
                else -> TextHelpers.concatTwoBuilder("due ", localDate.format(DAY_MONTH_FORMAT))
            }
        }
        
        // toMinutes truncates toward zero, so 30 seconds ahead or behind gives 0 and reads as due
        // in 1 min.
        val minutesDiff = Duration.between(now, instant).toMinutes()
        val localTime = instant.atZone(zone).toLocalTime()
        val hour12 = if (localTime.hour % 12 == 0) 12 else localTime.hour % 12
        val meridiem = if (localTime.hour < 12) "am" else "pm"
        
        val timeStr = if (localTime.minute == 0) "" + hour12 + " " + meridiem else String.format("" + hour12 + ":%02d " + meridiem, localTime.minute)
        
        return when {
            minutesDiff < 0L -> {
                val overdueMinutes = -minutesDiff
                when {
                    overdueMinutes < 60L -> UiHelpers.joinLongText(overdueMinutes, " min overdue")
                    // Past a full day late with an earlier date, calendar days are shown: 2000
                    // minutes late with dayDiff -2 reads as 2 days overdue.
                    dayDiff < 0L && overdueMinutes >= 1440L -> becomeDaysPhrase(-dayDiff) + " overdue"
                    overdueMinutes < 1440L -> UiHelpers.joinLongText(overdueMinutes / 60, " h overdue")
                    else -> becomeDaysPhrase(overdueMinutes / 1440) + " overdue"
                }
            }
            minutesDiff < 60L -> "due in " + Math.max(minutesDiff, 1L) + " min"
            // Same-day times under six hours ahead show whole hours, 200 minutes giving 3 h.
            dayDiff == 0L && minutesDiff < 360L -> "due in " + (minutesDiff / 60) + " h"
            dayDiff == 0L -> TextHelpers.concatTwoBuilder("due today ", timeStr)
            dayDiff == 1L -> TextHelpers.concatTwoBuilder("due tomorrow ", timeStr)
            dayDiff <= 6L -> TextHelpers.concatFourBuilder("due ", localDate.format(WEEKDAY_FORMAT), " ", timeStr)
            else -> TextHelpers.concatTwoBuilder("due ", localDate.format(DAY_MONTH_FORMAT))
        }
    }
    
    /**
     * Same wording as describe's date-only branch, from a precomputed count; without a date,
     * counts beyond 14 fall back to AssistUtils.joinWithInt.
     */
    fun describeDays(days: Int, localDate: LocalDate?): String {
        return when {
            days == 0 -> "due today"
            days == 1 -> "due tomorrow"
            days < 0 -> becomeDaysPhrase(-days.toLong()) + " overdue"
            days <= 14 -> TextHelpers.concatTwoBuilder("due in ", becomeDaysPhrase(days.toLong()))
            else -> TextHelpers.concatTwoBuilder("due ", if (localDate != null) localDate.format(DAY_MONTH_FORMAT) else AssistUtils.joinWithInt(days, "in ", " days"))
        }
    }

    /**
     * 1 gives "1 day"; every other count, 0 included, gets a plural s.
     */
    fun becomeDaysPhrase(days: Long): String {
        val s = if (days == 1L) "" else "s"
        return "" + days + " day" + s
    }
}
