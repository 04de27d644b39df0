package app.calendar

/**
 * Carries a message as a SyncOutcome value.
 */
class CalendarMessageException(val message: String) : SyncOutcome()
