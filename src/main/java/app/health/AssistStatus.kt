package app.health

/** The assistant's setup state as the diagnostics list shows it; UNKNOWN when it could not be read. */
enum class AssistStatus {
    READY,
    PICTURE_ONLY,
    NOT_RUNNING,
    ALL_OFF,
    NOT_DEFAULT,
    UNKNOWN
}
