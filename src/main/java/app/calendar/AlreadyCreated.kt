package app.calendar

/** The event was added before under the same operation key; nothing was written again. */
class AlreadyCreated(val eventId: Long) : CreateEventResult()
