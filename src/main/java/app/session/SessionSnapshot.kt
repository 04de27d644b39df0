package app.session

/** The session's state as its view draws it. */
data class SessionSnapshot(val connected: Boolean)
