package app.calendar

/** A step the user can take to make the phone's calendar usable. */
enum class CalendarFix {
    GRANT_PERMISSION, ADD_GOOGLE_ACCOUNT, ENABLE_CALENDAR_STORAGE, OPEN_CALENDAR_APP, PICK_CALENDAR,
    SHOW_CALENDAR, TURN_ON_SYNC, ADD_MANUALLY,
}
