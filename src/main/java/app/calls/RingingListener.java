package app.calls;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.Executor;

/**
 * Hands the number of a ringing call up to the tracker; other call states are ignored.
 */
public final class RingingListener extends PhoneStateListener {
  public final CallTracker owner;

  public RingingListener(CallTracker owner,Executor executor){
    // Callbacks run on the given executor.
    super(executor);
    this.owner=owner;
  }

  @Override
  public final void onCallStateChanged(int lState,String lNumber){
    // The number is passed on as received and can be empty.
    if(lState==TelephonyManager.CALL_STATE_RINGING)owner.onNumberReceived(lNumber);
  }
}
