package app.capture.model

/** What an error card offers the user. */
enum class RecoveryAction { NONE, OPEN_SETTINGS, RECONNECT, LOG_IN }
