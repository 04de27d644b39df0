package app.calls

import app.calendar.CalendarInfo2

/** Whether the calendar syncs with Google ([CalendarInfo2.isGoogle]), called as the calendar check reads it. */
internal fun CalendarInfo2.isGoogle(): Boolean = isGoogle
