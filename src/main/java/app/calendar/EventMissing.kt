package app.calendar

/** The event is no longer in the calendar. */
object EventMissing
