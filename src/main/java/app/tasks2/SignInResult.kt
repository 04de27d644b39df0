package app.tasks2

/** How a Google sign-in for Tasks ended: connected, failed, or waiting for Google's consent screen. */
sealed class SignInResult
