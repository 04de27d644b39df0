package app.activity2

/** A counted event and the key DailyStats stores it under. */
enum class StatsEvent(val kind: String) {
    CAPTURED("cap"),
    REPLY_COPIED("reply"),
    UNDONE("undo"),
}
