package app.assist.state

/** What a chat message carries besides text. */
enum class MediaKind { IMAGE, DOCUMENT }
