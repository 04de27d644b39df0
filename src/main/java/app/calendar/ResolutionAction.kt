package app.calendar

/** The action offered to resolve a calendar status. */
enum class ResolutionAction {
    GRANT_PERMISSION, ADD_GOOGLE_ACCOUNT, ENABLE_CALENDAR_STORAGE, OPEN_CALENDAR_APP, OPEN_SYNC_SETTINGS,
    PICK_CALENDAR, MAKE_VISIBLE, USE_CALENDAR_APP,
    ;

    /** The button text of the action. */
    val label: String get() = when (this) {
        GRANT_PERMISSION -> "Allow calendar access"
        ADD_GOOGLE_ACCOUNT -> "Add a Google account"
        ENABLE_CALENDAR_STORAGE -> "Turn on Calendar Storage"
        OPEN_CALENDAR_APP -> "Open the Calendar app"
        OPEN_SYNC_SETTINGS -> "Turn on calendar sync"
        PICK_CALENDAR -> "Pick a calendar"
        MAKE_VISIBLE -> "Show the calendar"
        USE_CALENDAR_APP -> "Add it in the Calendar app"
    }
}
