package panels

/** The plan's meetings panel, with its list of this app's phone calendar events. */
internal typealias CalendarPanel = app.ui.MeetingPanel
