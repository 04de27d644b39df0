package app.support

/** The app's cached copy of a calendar event, under its [key]; [deleted] once removed. */
class CalendarEvent(
    val key: String,
    val id: Long,
    val calendarId: Long,
    val title: String,
    val start: Long,
    val end: Long,
    val allDay: Boolean,
    val createdAt: Long,
    val deleted: Boolean,
)
