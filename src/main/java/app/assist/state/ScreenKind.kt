package app.assist.state

/** The kind of screen a capture came from, under the name some callers use. */
typealias ScreenKind = ContactKind
