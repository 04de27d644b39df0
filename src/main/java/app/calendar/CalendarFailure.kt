package app.calendar

/** A failure tied to one calendar. */
class CalendarFailure(val calendar: CalendarInfo2, val reason: String?) : CalendarEntryState()
