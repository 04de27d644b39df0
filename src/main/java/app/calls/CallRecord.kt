/*
 * One call's number, direction, timing, duration and missed flag, with an optional log row, name
 * and account id.
 */
package app.calls

data class CallRecord(
    val key: String,
    val number: String?,
    val direction: CallDirection,
    val startedAt: Long,
    val endedAt: Long,
    val durationSec: Int,
    val missed: Boolean,
    val logRowId: Long? = null,
    val fromLog: Boolean = false,
    val name: String = "",
    val accountId: String = ""
)
