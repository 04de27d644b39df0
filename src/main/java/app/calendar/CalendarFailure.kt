package app.calendar

/** A failure tied to one calendar. */
class CalendarFailure(val calendar: CalendarInfo, val reason: String?) : ModelCatalog()
