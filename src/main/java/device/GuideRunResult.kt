package device

/**
 * opened is null when no IntentSpec applies; triedCount and usedGenericFallback record the
 * attempt.
 */
data class GuideRunResult(
    val opened: IntentSpec?,
    val triedCount: Int,
    val usedGenericFallback: Boolean,
) {
    /** The names the guide runner reads. */
    val spec: IntentSpec? get() = opened

    val generic: Boolean get() = usedGenericFallback
}
