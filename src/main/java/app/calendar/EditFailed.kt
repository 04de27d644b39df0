package app.calendar

/** The calendar could not be read or written; [message] tells why. */
class EditFailed(val message: String)
