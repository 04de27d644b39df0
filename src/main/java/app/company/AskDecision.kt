package app.company

/**
 * Whether the operator must be asked, and why. [reason] is human-readable; the branch logic
 * should depend on [ask] only.
 */
public data class AskDecision(
    val ask: Boolean,
    val reason: String,
)
