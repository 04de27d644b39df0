package app.activity2

/** The digest notifications the user can turn on. */
enum class DigestKind { STALE, MORNING, EVENING, WEEKLY }
