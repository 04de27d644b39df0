package app.activity3

/** What scheduling a follow-up did: created one, moved the existing one, or found it there. */
enum class FollowUpStatus { CREATED, MOVED, ALREADY_THERE }
