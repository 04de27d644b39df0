package app.calendar

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * An event as the phone's calendar holds it: start and end in epoch milliseconds, its reminder
 * minutes and attendee e-mail addresses.
 */
data class CalendarEvent(
    val id: Long,
    val calendarId: Long,
    val title: String,
    val start: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String,
    val description: String,
    val reminders: List<Int>,
    val attendees: List<String>,
) {
    /** The organizer's address; the store does not read it, so "" unless an edited copy carries it. */
    var organizer: String = ""

    /**
     * An edited copy of an event (OdooTask kind 4): wall-clock start and end in the device zone,
     * all-day ones at UTC midnight as the store keeps them.
     */
    constructor(
        id: Long, title: String, start: LocalDateTime, end: LocalDateTime, allDay: Boolean, organizer: String,
        calendarId: Long, attendees: List<String>, reminders: List<Int>, description: String,
    ) : this(id, calendarId, title, start.toMillis(allDay), end.toMillis(allDay), allDay, "", description, reminders, attendees) {
        this.organizer = organizer
    }

    /** This event as a spec to validate or write, times back in the zone [toMillis] used. */
    fun toSpec(): CalendarEventSpec = CalendarEventSpec(
        calendarId, title, start.toDateTime(allDay), end.toDateTime(allDay), allDay, location, description, reminders, attendees, organizer,
    )
}

private fun LocalDateTime.toMillis(allDay: Boolean): Long =
    atZone(if (allDay) ZoneOffset.UTC else ZoneId.systemDefault()).toInstant().toEpochMilli()

private fun Long.toDateTime(allDay: Boolean): LocalDateTime =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(this), if (allDay) ZoneOffset.UTC else ZoneId.systemDefault())
