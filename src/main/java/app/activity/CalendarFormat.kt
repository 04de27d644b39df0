/*
 * Splits a calendar event into title, date and time strings, then joins them into a one-line list
 * label; all-day events carry only their date.
 */
package app.activity

import app.calendar.CalendarEvent
import app.dispatch.AppServices
import outbox.DraftUtils
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

// All-day events are stored in UTC, so they are read without the local zone.
fun CalendarEvent.displayParts(zone: ZoneId): AppServices {
    val startsAt = Instant.ofEpochMilli(start).atZone(if (allDay) ZoneOffset.UTC else zone).toLocalDateTime()
    val endsAt = Instant.ofEpochMilli(end).atZone(if (allDay) ZoneOffset.UTC else zone).toLocalDateTime()
    // The slots are title, date, start time, end time and a trailing empty string; listTitle reads
    // them as second, third and fourth.
    return if (allDay) AppServices(title, startsAt.toLocalDate().toString(), "", "", "")
    else AppServices(title, startsAt.toLocalDate().toString(), startsAt.toLocalTime().format(DraftUtils.TIME_FORMAT), endsAt.toLocalTime().format(DraftUtils.TIME_FORMAT), "")
}

fun CalendarEvent.listTitle(zone: ZoneId): String {
    val parts = displayParts(zone)
    // Only the clock time of the end is shown, so an event ending on a later day still prints just
    // its end time.
    return DraftUtils.truncate(40, title) + " - " + parts.second +
        if (allDay) " (all day)" else " ${parts.third}-${parts.fourth}"
}
