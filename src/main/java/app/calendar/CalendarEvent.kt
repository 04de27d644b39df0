package app.calendar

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
)
