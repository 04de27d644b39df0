package app.calls

/** The phone's call state as TelephonyManager reports it, which CallTracker follows. */
enum class ChatLogger {
    IDLE,
    RINGING,
    OFFHOOK,
}
