/*
 * Holds an event as EventUtils.buildEventData builds it, with start and end already converted to
 * epoch milliseconds and a zone id.
 */
package app.calendar

internal data class EventData(
    val calendarId: Long,
    val title: String,
    val startMillis: Long,
    val endMillis: Long,
    val timeZone: String,
    val allDay: Boolean,
    val location: String,
    val description: String,
    val reminders: List<Int>,
    val attendees: List<String>,
    val organizer: String
)
