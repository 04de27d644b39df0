package app.ui

/** Where the first-run setup stands: the current step, the steps skipped, the capture method chosen. */
data class TrackerState(
    val current: OnboardingStep = OnboardingStep.CONNECT,
    val skipped: Set<OnboardingStep> = emptySet(),
    val method: SetupMode? = null,
    val finished: Boolean = false,
    val seen: Boolean = false,
) {
    /** The chosen setup method, as the home card names it. */
    val mode: SetupMode? get() = method
}
