package app.tasks2

/**
 * A Google sign-in or Tasks problem as the user is told it: what happened ([headline]), why
 * ([explanation]), what to do ([nextStep]) and the technical detail; [kind] names the set-up step.
 */
class SignInError(
    val kind: FailureKind,
    val headline: String,
    val explanation: String,
    val nextStep: String,
    val technical: String = "",
) {
    /** A problem known only by its text. */
    constructor(headline: String, explanation: String, nextStep: String) :
        this(FailureKind.OTHER, headline, explanation, nextStep)

    /** A Google Tasks failure of [code], on the set-up step that code points to. */
    constructor(code: ErrorCode, headline: String, explanation: String, nextStep: String, technical: String) :
        this(
            when (code) {
                ErrorCode.SIGN_IN_REQUIRED, ErrorCode.AUTH_REQUIRED, ErrorCode.NOT_CONNECTED -> FailureKind.SIGN_IN_REQUIRED
                ErrorCode.REFUSED, ErrorCode.FORBIDDEN -> FailureKind.SCOPE_REFUSED
                ErrorCode.API_OFF, ErrorCode.API_DISABLED -> FailureKind.API_UNAVAILABLE
                ErrorCode.NOT_SET_UP -> FailureKind.NOT_REGISTERED
                ErrorCode.NETWORK, ErrorCode.OFFLINE -> FailureKind.OFFLINE
                ErrorCode.TIMEOUT -> FailureKind.TIMEOUT
                ErrorCode.GOOGLE_ERROR, ErrorCode.RATE_LIMITED, ErrorCode.SERVER -> FailureKind.GOOGLE_ERROR
                else -> FailureKind.OTHER
            },
            headline, explanation, nextStep, technical,
        )

    /** The one-line message: the headline, then what to do. */
    fun formatTitle(): String = listOf(headline, nextStep).filter { it.isNotBlank() }.joinToString(" ")
}
