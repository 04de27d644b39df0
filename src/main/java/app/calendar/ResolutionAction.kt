package app.calendar

/** The action offered to resolve a calendar status. */
enum class ResolutionAction {
    GRANT_PERMISSION, ADD_GOOGLE_ACCOUNT, ENABLE_CALENDAR_STORAGE, OPEN_CALENDAR_APP, OPEN_SYNC_SETTINGS,
    PICK_CALENDAR, MAKE_VISIBLE, USE_CALENDAR_APP,
}
