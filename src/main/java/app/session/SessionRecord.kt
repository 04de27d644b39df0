package app.session

/** A record open in a session: its [key] (with '~' while a draft) and its [label]. */
class SessionRecord(val key: String, val label: String)
