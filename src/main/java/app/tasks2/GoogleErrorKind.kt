package app.tasks2

/** What a Google Tasks problem needs from the user. */
enum class GoogleErrorKind { NOT_CONNECTED, NOT_SET_UP, OFFLINE, OTHER }
