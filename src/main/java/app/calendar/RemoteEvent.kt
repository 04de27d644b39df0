package app.calendar

/** An event as the phone's calendar holds it now. */
class RemoteEvent(val id: Long, val title: String, val start: Long, val end: Long, val allDay: Boolean)
