package app.calls

import android.provider.CallLog

/** One row of the phone's call log, as CallLogSource reads it. */
data class CallLogRow(
    val id: Long,
    val number: String,
    val type: Int,
    val dateMs: Long,
    val durationSec: Int,
    val presentation: Int,
    val cachedName: String,
    val phoneAccountId: String,
) {
    /** Outgoing rows are OUTGOING; incoming, missed, rejected, blocked and voicemail rows INCOMING. */
    val direction: CallDirection
        get() = when (type) {
            CallLog.Calls.OUTGOING_TYPE -> CallDirection.OUTGOING
            CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.REJECTED_TYPE,
            CallLog.Calls.BLOCKED_TYPE, CallLog.Calls.VOICEMAIL_TYPE -> CallDirection.INCOMING
            else -> CallDirection.UNKNOWN
        }

    /** True when the phone's contacts know the number (the log carries a contact name). */
    fun isKnown(): Boolean = cachedName.isNotBlank()

    /** False for hidden, restricted or payphone numbers and for an empty number. */
    fun hasNumber(): Boolean = presentation == CallLog.Calls.PRESENTATION_ALLOWED && number.isNotBlank()

    /** [hasNumber] and [dateMs] under the names QuickFindViews reads. */
    val isDialable: Boolean get() = hasNumber()
    val dateMillis: Long get() = dateMs
}
