package device

/** The setup steps a guide can open, one per thing the phone may block. */
enum class HealthGuide {
    OVERLAY,
    ASSISTANT,
    NOTIFICATIONS,
    BATTERY,
    AUTOSTART,
    BACKGROUND_POPUP,
    LOCK_IN_RECENTS,
    RESTRICTED_SETTINGS,
    SECOND_SPACE,
    EDGE_PANEL,
    NO_GOOGLE_SERVICES,
}
