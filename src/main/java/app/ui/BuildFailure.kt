package app.ui

/**
 * The event build that failed, with its [MessageFailure.message]: RecordBuilder's result is a
 * ParsedItem, either ResultFailure (the built CalendarEventSpec) or this.
 */
typealias BuildFailure = MessageFailure
