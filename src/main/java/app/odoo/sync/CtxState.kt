/*
 * Holds one immutable state value; pendingCount adds the snapshot's partners to its open records,
 * and a missing snapshot counts as zero.
 */
package app.odoo.sync

/**
 * Every field has a default, so CtxState() is an idle state with no snapshot.
 */
data class CtxState(
    val seq: Long = 0L,
    val keys: ScreenKeys = ScreenKeys.EMPTY,
    val phase: CallType = CallType.IDLE,
    val snapshot: ContextSnapshot? = null,
    val message: String = "",
    val appLabel: String = "",
    val at: Long = 0L,
    val origin: ScanTrigger = ScanTrigger.PLUS,
    val packageName: String = "",
    val via: String = "",
    val fix: String = "",
    val suggest: String = "",
) {
    /** Partners plus open records in the snapshot. */
    fun pendingCount(): Int = (snapshot?.partners?.size ?: 0) + (snapshot?.records?.count { it.open } ?: 0)
}
