package app.calendar

/** One row of a calendar's event list: the phone calendar's [event]. */
class CalendarEntry(val event: CalendarEvent)
