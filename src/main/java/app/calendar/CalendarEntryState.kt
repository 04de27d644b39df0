package app.calendar

/**
 * Whether events can go to the phone's calendar: [CalendarFailure] names the calendar and any
 * caveat, [CalendarActivation] carries the verdict that needs the user first.
 */
sealed class CalendarEntryState
