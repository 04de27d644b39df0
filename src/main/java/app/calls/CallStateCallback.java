package app.calls;

import android.telephony.TelephonyCallback;

public final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    public final int subscription;

    public CallStateCallback(int i) {
        this.subscription = i;
    }

    public final void onCallStateChanged(int i) {
        // 0 is CALL_STATE_IDLE. Any other state makes this subscription the default. Idle resets
        // to -1 only if this subscription set it, so another SIM's call state is kept.
        if (i != 0) {
            SimSupport.defaultSubId = this.subscription;
        } else if (SimSupport.defaultSubId == this.subscription) {
            SimSupport.defaultSubId = -1;
        }
    }
}
