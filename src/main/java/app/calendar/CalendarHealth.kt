package app.calendar

/** What the calendar check makes of a scan ([CalendarResolver.evaluate]). */
typealias CalendarHealth = CalendarResolver
