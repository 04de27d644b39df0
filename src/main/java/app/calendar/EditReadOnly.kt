package app.calendar

/** The event can't be edited here: the app holds no live copy of it. */
object EditReadOnly
