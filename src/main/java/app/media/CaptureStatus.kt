package app.media

/** What happened to a screen offered to a capture session. */
enum class CaptureStatus {
    ADDED, ADDED_NO_OVERLAP, ADDED_NOTHING_NEW,
    DUPLICATE_IMAGE, EMPTY_IMAGE, TOO_BIG, LIMIT_SCREENS, LIMIT_TOTAL_SIZE, LOCKED, NOT_WAITING,
}
