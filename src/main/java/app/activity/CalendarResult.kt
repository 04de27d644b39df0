package app.activity

import app.calendar.CalendarInfo2

/** How the calendar provider answered a request for the calendar list. */
sealed class CalendarResult {
    /** The app may not read the calendar. */
    object Denied : CalendarResult()

    /** The provider returned nothing. */
    object NoAnswer : CalendarResult()

    /** No calendar provider is installed or enabled. */
    object Missing : CalendarResult()

    /** The provider failed in another way. */
    class Unavailable : CalendarResult()

    class CalendarListResult(val calendars: List<CalendarInfo2>) : CalendarResult()
}
