package app.activity3

/**
 * note is not stored; only the other four values stay readable.
 */
class PlanStatusEntry(
    val pendingCount: Int,
    val status: FollowUpStatus?,
    val summary: String?,
    val dueDate: String,
    note: String?
) {
    /** True when the status is CREATED and something is pending. */
    val isPending: Boolean get() = status == FollowUpStatus.CREATED && pendingCount > 0
}
