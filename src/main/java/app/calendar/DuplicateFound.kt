package app.calendar

/** A matching event already stands in that calendar (same title, start within 15 minutes). */
class DuplicateFound(val existing: CalendarEvent) : CreateEventResult()
