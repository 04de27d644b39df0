package app.calendar

import java.time.LocalDateTime

/** A calendar event to be written. */
data class CalendarEventSpec(
    val calendarId: Long,
    val title: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean,
    val location: String,
    val description: String,
    val reminders: List<Int>,
    val attendees: List<String>,
    val organizer: String,
)
