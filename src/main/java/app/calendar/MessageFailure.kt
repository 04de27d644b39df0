package app.calendar

/** A failure described by a message. */
class MessageFailure(val message: String) : CreateEventResult()
