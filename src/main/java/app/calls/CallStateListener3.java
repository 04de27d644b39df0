package app.calls;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Translates TelephonyManager's raw int state codes into {@link ChatLogger} values
 * before handing them up to the tracker.
 */
public final class CallStateListener3 extends PhoneStateListener {
  public final CallTracker owner;

  public CallStateListener3(CallTracker owner){
    // Without an executor, callbacks arrive on the Looper of the thread that built the listener.
    super();
    this.owner=owner;
  }

  @Override
  public final void onCallStateChanged(int lState,String lNumber){
    ChatLogger lLogState;
    if(lState==TelephonyManager.CALL_STATE_RINGING)lLogState=ChatLogger.RINGING;
    else if(lState==TelephonyManager.CALL_STATE_OFFHOOK)lLogState=ChatLogger.OFFHOOK;
    else lLogState=ChatLogger.IDLE;
    owner.onStateChanged(lLogState,lNumber);
  }
}
