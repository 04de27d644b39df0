package app.attachment

/** What a line of an exported chat is. */
enum class MessageKind { TEXT, MEDIA, CALL, DELETED, SYSTEM }
