package app.action

import app.util.Outcome

/** An action that could not run, with the [message] to show. */
class FailureKind(val message: String) : Outcome()
