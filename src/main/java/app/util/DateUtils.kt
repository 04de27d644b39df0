/*
 * Parses date and time-zone strings and classifies a due date against today in a given zone.
 * Blank, short, "false" or unparsable input becomes null, and todayIn falls back to UTC. Top-level
 * wrappers expose the same functions as extensions.
 */
package app.util

import app.activity3.ActivityStatus as DueStatus
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

object DateUtils {
    fun parseDate(s: String?): LocalDate? =
        runCatching {
            // Only the first 10 characters, the yyyy-MM-dd part, are parsed, so any trailing time
            // is ignored.
            s
                ?.trim()
                ?.takeIf { it.length >= 10 && it != "false" }
                ?.let { LocalDate.parse(it.take(10)) }
        }.getOrNull()

    fun parseZone(tz: String?): ZoneId? =
        runCatching {
            tz
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it != "false" }
                ?.let { ZoneId.of(it) }
        }.getOrNull()

    fun todayIn(nowMs: Long, tz: String?): LocalDate =
        java.time.Instant
            .ofEpochMilli(nowMs)
            .atZone(
                parseZone(tz) ?: ZoneOffset.UTC
            ).toLocalDate()

    fun dueStatusOf(nowMs: Long, iso: String?, tz: String?): DueStatus {
        val d = parseDate(iso) ?: return DueStatus.PLANNED
        val today = todayIn(nowMs, tz)
        // The result is positive when the due date is after today. A date two days ago gives -2,
        // which is OVERDUE; the same day gives 0, TODAY; a missing date is PLANNED.
        val days = ChronoUnit.DAYS.between(today, d)
        return when {
            days == 0L -> DueStatus.TODAY
            days < 0L -> DueStatus.OVERDUE
            else -> DueStatus.PLANNED
        }
    }
}

/** DateUtils' readers as the top-level functions and extensions that callers import. */
fun String?.parseDate(): LocalDate? = DateUtils.parseDate(this)
fun String?.parseZone(): ZoneId? = DateUtils.parseZone(this)
fun Long.todayIn(tz: String?): LocalDate = DateUtils.todayIn(this, tz)
fun dueStatusOf(nowMs: Long, iso: String?, tz: String?): DueStatus = DateUtils.dueStatusOf(nowMs, iso, tz)
