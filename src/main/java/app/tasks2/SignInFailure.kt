package app.tasks2


/**
 * Sign-in outcome with a failure message; account may be null.
 */
internal class SignInFailure(val message: String, val account: SignInError?) :
    SignInResult() {
    /** The problem card ([account]) under the set-up screen's name. */
    val error: SignInError? get() = account
}
