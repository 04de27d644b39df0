package app.calendar

/** The outcome of adding an event to the phone's calendar. */
sealed class CreateEventResult
