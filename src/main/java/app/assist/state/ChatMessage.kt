package app.assist.state

/**
 * time, day and sender are plain parameters, not properties, so no instance exposes them.
 */
class ChatMessage(
    val text: String, time: String?,
    val fromMe: Boolean?, day: String, sender: String,
    val category: MediaKind?
)
