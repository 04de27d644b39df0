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

    /** The one-line message: the headline, then what to do. */
    fun formatTitle(): String = listOf(headline, nextStep).filter { it.isNotBlank() }.joinToString(" ")
}
