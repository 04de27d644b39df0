package app.activity

import app.activity3.CalendarEvent
import app.activity3.parseDateTime
import app.calendar.CalendarEventSpec
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/** Parse an Odoo UTC string into a wall-clock time in [zone] (null if unparseable). */
internal fun parseUtcToLocal(utc: String, zone: ZoneId): LocalDateTime? =
    parseDateTime(utc)?.atZone(ZoneOffset.UTC)?.withZoneSameInstant(zone)?.toLocalDateTime()

/**
 * Map an Odoo [app.activity3.CalendarEvent] to a local-calendar [CalendarEventSpec]:
 * build the notes body (description + who + video link), then choose an all-day range or a
 * timed range in [zone]. Lenient — bad dates fall back to defaults.
 */
internal fun buildCalendarEvent(
    ev: CalendarEvent,
    calendarId: Long,
    organizer: String,
    zone: ZoneId,
    reminders: List<Int>,
): CalendarEventSpec {
    val people = ev.partnerNames
    val startUtc = ev.startUtc
    val videoUrl = ev.videoUrl
    // Body: description + who + video link. The description has its markup and
    // internal [OQC-…] tags stripped.
    val desc = buildList {
        val body = stripCodeMarkers(htmlToText(ev.descriptionHtml))
        // Empty parts are skipped so the notes never hold blank paragraphs.
        if (body.isNotEmpty()) add(body)
        if (people.isNotEmpty()) add("With: " + people.joinToString(", "))
        if (videoUrl.isNotEmpty()) add("Video call: $videoUrl")
    }.joinToString("\n\n")
    // No attendees are passed.
    val attendees = emptyList<String>()

    // All-day events use the date-only fields with no zone conversion.
    if (ev.allDay) {
        // All-day in Odoo is date/date_stop (date-only). Use floating midnights (no zone).
        val startDate = runCatching { LocalDate.parse(ev.startDate) }.getOrNull()
            ?: parseDateTime(startUtc)?.toLocalDate() // tolerate a UTC datetime on all-day
            ?: LocalDate.now()
        val endDate = runCatching { LocalDate.parse(ev.stopDate) }.getOrNull() ?: startDate
        val start = startDate.atStartOfDay()
        // maxOf keeps the end from falling before the start; a missing stop date gives an end
        // equal to the start.
        val end = maxOf(startDate, endDate).atStartOfDay()
        return CalendarEventSpec(calendarId, ev.name, start, end, allDay = true,
            ev.location, desc, reminders, attendees, organizer)
    }

    // An unparseable start falls back to the current time in the zone.
    val start = parseUtcToLocal(startUtc, zone) ?: LocalDateTime.now(zone)
    // Use the real stop when valid and after start, else start + max(durationHours, 30min).
    val stop = parseUtcToLocal(ev.stopUtc, zone)
    val end = when {
        // A stop equal to the start is treated as invalid.
        stop != null && stop.isAfter(start) -> stop
        else -> {
            // Duration is in hours, so 1.5 gives 90 minutes, and 0.25 or less gives the 30-minute
            // minimum.
            val minutes = (ev.duration * 60).toLong().coerceAtLeast(30)
            start.plusMinutes(minutes)
        }
    }
    return CalendarEventSpec(calendarId, ev.name, start, end, allDay = false,
        ev.location, desc, reminders, attendees, organizer)
}
