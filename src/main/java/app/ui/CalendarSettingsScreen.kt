package app.ui

/** The calendar check screen, whose 'Test' runs SuspendAction 3. */
typealias CalendarSettingsScreen = CalendarCheckScreen
