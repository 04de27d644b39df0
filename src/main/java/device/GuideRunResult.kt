package device

/**
 * opened is null when no IntentSpec applies; triedCount and usedGenericFallback record the
 * attempt.
 */
data class GuideRunResult(
    val opened: IntentSpec?,
    val triedCount: Int,
    val usedGenericFallback: Boolean,
)
