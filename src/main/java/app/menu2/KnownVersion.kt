package app.menu2

/** A version read from the session: its major number and version string. */
internal typealias KnownVersion = SessionVersion
