package app.velmelor

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The anchor for Today -> Overdue / Today / Upcoming. A deadline "date" is either a
 * date-only "YYYY-MM-DD" field or a UTC datetime meaning the LOCAL wall-clock day — so we
 * convert via [zone]. `false`/blank/unparseable give null.
 */
class DeadlineCalendar(val zone: ZoneId, val today: LocalDate, val nowMillis: Long) {
    /** The local date, under the name the activity screen reads. */
    val date: LocalDate get() = today

    companion object {
        @JvmField
        val DATE_TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
    }

    /**
     * An undated item counts as upcoming, so it is never overdue; only a day strictly before today
     * is overdue.
     */
    fun bucketOf(date: LocalDate?): DeadlineBucket = when {
        date == null -> DeadlineBucket.UPCOMING
        date.isBefore(today) -> DeadlineBucket.OVERDUE
        date == today -> DeadlineBucket.TODAY
        else -> DeadlineBucket.UPCOMING
    }

    fun parseDate(s: String?): LocalDate? {
        val v = s?.trim() ?: ""
        if (v.isEmpty() || v == "false") return null
        return runCatching {
            // Ten characters means a date-only value, taken as is; anything longer is a UTC
            // datetime shifted into zone, so a late-evening UTC time can land on the next local
            // day. Parse failures give null.
            if (v.length == 10) LocalDate.parse(v)
            else LocalDateTime.parse(v.replace(' ', 'T'))
                .atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDate()
        }.getOrNull()
    }
}
