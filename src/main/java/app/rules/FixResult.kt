package app.rules

// Outcome of sanitizing a link: `changes` lists the normalizations applied, `removedTracking` the
// names of the tracking parameters that were dropped.
data class FixResult(
    val invalid: Boolean = false,
    val fixed: String = "",
    val changes: List<String> = emptyList(),
    val removedTracking: List<String> = emptyList(),
) {
    /** [removedTracking] under the name the website check reads (and toString prints). */
    val dropped: List<String> get() = removedTracking
    /**
     * Prints the class as "Result" and labels removedTracking as "dropped".
     */
    override fun toString() = "Result(invalid=$invalid, fixed=$fixed, changes=$changes, dropped=$removedTracking)"
}
