package app.media

/** The answer to an added screen: its [status], a message for the user, and where it went. */
class Notice(
    val status: CaptureStatus,
    val message: String,
    val item: MediaItem? = null,
    val position: Position? = null,
)

/** Where a new screen joined the session's screens. */
enum class Position { START, END }
