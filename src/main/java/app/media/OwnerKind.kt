package app.media

/** What an attachment of a capture came from: a screenshot of the screen or a file. */
enum class OwnerKind { SCREEN, FILE }
