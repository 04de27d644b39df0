package app.calendar

/** Reads the phone's calendars and the chosen one's state ([CalendarAccessChecker.loadState]). */
internal typealias CalendarScanner = CalendarAccessChecker
