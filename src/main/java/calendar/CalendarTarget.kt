package calendar

/** An event this app put into the phone calendar, with what the calendar holds of it now. */
internal typealias CalendarTarget = app.calendar.EntryStatus
