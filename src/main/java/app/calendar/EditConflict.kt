package app.calendar

/** The event changed in the calendar since the app read it; [current] is how it stands now. */
class EditConflict(val current: RemoteEvent)
