package app.tasks2

/** Why the Google Tasks list could not be loaded: what it needs from the user, and the message. */
class TasksProblem(val kind: GoogleErrorKind, val message: String)
