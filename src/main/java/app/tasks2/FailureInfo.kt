package app.tasks2

/**
 * The last Google Tasks failure as stored in the "wpg_google" preferences (fail_kind, fail_head,
 * fail_next, fail_explain, fail_tech): its kind's name, the headline, what to do, why, and the
 * technical detail.
 */
data class FailureInfo(
    val kind: String,
    val head: String,
    val next: String,
    val explain: String,
    val tech: String,
)
