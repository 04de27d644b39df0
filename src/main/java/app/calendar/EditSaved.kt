package app.calendar

/** The edit was written to the calendar. */
class EditSaved
