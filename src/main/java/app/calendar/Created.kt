package app.calendar

/** The event was added: its id in the phone calendar and the fields written. */
internal class Created(val eventId: Long, val event: EventData) : CreateEventResult()
