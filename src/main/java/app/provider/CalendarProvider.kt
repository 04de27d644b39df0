package app.provider

/** The phone's calendar provider (CalendarContract reads and writes). */
internal typealias CalendarProvider = calendar.sync.CalendarStore
