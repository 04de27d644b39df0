package google

/** What a Google Tasks problem needs from the user. */
typealias TaskErrorKind = app.tasks2.GoogleErrorKind
