package app.calendar

/** An event's edited fields as the calendar writes them: times in epoch milliseconds. */
class EventWrite(val title: String, val start: Long, val end: Long, val allDay: Boolean)
