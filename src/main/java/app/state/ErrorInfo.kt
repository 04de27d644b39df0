package app.state

import app.tasks2.SignInError

/** A problem as the Google Tasks connection test reports it: the sign-in problem card. */
typealias ErrorInfo = SignInError
