/*
 * Maps API 31+ call-state callbacks to ChatLogger states and hands each to the CallTracker without
 * a number.
 */
package app.calls

import android.os.Build
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi

/** Forwards TelephonyCallback call-state changes to the tracker. */
@RequiresApi(Build.VERSION_CODES.S)
class CallStateListener2(private val owner: CallTracker) :
    TelephonyCallback(), TelephonyCallback.CallStateListener {
    override fun onCallStateChanged(state: Int) {
        // Codes 1 and 2 are ringing and off-hook; anything else counts as idle.
        val phoneState = when (state) {
            1 -> ChatLogger.RINGING
            2 -> ChatLogger.OFFHOOK
            else -> ChatLogger.IDLE
        }
        owner.onStateChanged(phoneState, null)
    }
}
