package app.tasks2

import app.calls.CaptureController

/**
 * Sign-in outcome with a failure message; account may be null.
 */
internal class SignInFailure(val message: String, val account: CaptureController?) :
    SignInResult()
