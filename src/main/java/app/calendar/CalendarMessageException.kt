package app.calendar

/**
 * Carries a message as a ConnectionState value.
 */
class CalendarMessageException(val message: String) : ConnectionState()
