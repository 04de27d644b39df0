package app.attachment

/** What was shared into the app. */
enum class ContentType { TEXT, LINK, IMAGE, FILE, MIXED, CHAT_EXPORT, EMPTY }
