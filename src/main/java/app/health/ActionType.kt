package app.health

/** Where a health row's repair takes the user. */
enum class ActionType {
    OPEN_CONNECT,
    REFRESH_COMPANIES,
    OPEN_COMPANIES,
    OPEN_OVERLAY,
    OPEN_ASSISTANT_SETUP,
    TEST_ASSISTANT,
    REQUEST_NOTIFICATIONS,
    REQUEST_CALLS,
    OPEN_CALENDAR_CHECK,
    PICK_WHATSAPP_FOLDER,
    GUIDE,
}
