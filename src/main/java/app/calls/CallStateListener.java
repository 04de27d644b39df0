package app.calls;

import android.telephony.PhoneStateListener;

public final class CallStateListener extends PhoneStateListener {
    public final int subscription;

    public CallStateListener(int i) {
        this.subscription = i;
    }

    @Override // android.telephony.PhoneStateListener
    public final void onCallStateChanged(int i, String str) {
        // A non-idle state (not 0) claims the default for this subscription. Idle clears it to -1
        // only when this subscription still holds it.
        if (i != 0) {
            SimSupport.defaultSubId = this.subscription;
        } else if (SimSupport.defaultSubId == this.subscription) {
            SimSupport.defaultSubId = -1;
        }
    }
}
