package app.core

/** The outcome of a sign-in, as the account view shows it. */
class LoginResult(val message: String)
