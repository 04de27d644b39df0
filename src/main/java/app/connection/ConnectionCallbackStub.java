/*
 * Receives binder callbacks for one service connection attempt and hands the outcome to the
 * connecting client's handler. Codes 1 and 3 each read a result code, a service binder and extras,
 * wrap them in a ContactType and post it as message 1 with the session id in arg1. Code 3 also
 * stores the GetServiceResponse on the client and may update the shared configuration held by
 * ItemClick. After posting, the client reference is cleared, so a second completion fails its null
 * check; code 2 is read and discarded, and any other code returns false.
 */
package app.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import app.aidl.AidlStub;
import app.aidl.ParcelUtils;

public final class ConnectionCallbackStub extends AidlStub {
    /**
     * Set for one connection attempt and nulled after the first completion is posted, so later
     * completions throw at the null check.
     */
    public com.google.android.gms.common.internal.a_2 client;
    /**
     * Passed through unchanged as arg1 of the posted message.
     */
    public final int sessionId;

    public ConnectionCallbackStub(com.google.android.gms.common.internal.a_2 client, int sessionId) {
        super("com.google.android.gms.common.internal.IGmsCallbacks", 0);
        this.client = client;
        this.sessionId = sessionId;
    }

    @Override
    public final boolean handleTransaction(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 1 /* onPostInitComplete */:
                int readInt = data.readInt();
                IBinder readStrongBinder = data.readStrongBinder();
                // Fields are read in the order the sender writes them: int, binder, then the
                // parcelable.
                Bundle bundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                ParcelUtils.finishRead(data);
                Preconditions.checkNotNull(this.client, "onPostInitComplete can be called only once per call to getRemoteService");
                com.google.android.gms.common.internal.a_2 connectingClient = this.client;
                int callbackId = this.sessionId;
                connectingClient.getClass();
                ContactType contactType = new ContactType(connectingClient, readInt, readStrongBinder, bundle);
                Handler handler = connectingClient.e;
                // Message what 1 carries the session id in arg1 and -1 in arg2; the client's
                // handler e receives the ContactType as obj.
                handler.sendMessage(handler.obtainMessage(1, callbackId, -1, contactType));
                this.client = null;
                break;
            case 2 /* onAccountValidationComplete */:
                data.readInt();
                Bundle ignoredBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                ParcelUtils.finishRead(data);
                // A fresh Exception is logged only to record a stack trace; the callback has no
                // other effect.
                Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
                break;
            case 3:
                int responseCode = data.readInt();
                IBinder responseBinder = data.readStrongBinder();
                GetServiceResponse getServiceResponse = (GetServiceResponse) ParcelUtils.readParcelable(data, GetServiceResponse.CREATOR);
                ParcelUtils.finishRead(data);
                com.google.android.gms.common.internal.a_2 responseClient = this.client;
                Preconditions.checkNotNull(responseClient, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
                Preconditions.checkNotNull(getServiceResponse);
                // The response is stored on the client before the configuration step and the
                // notification, so it is already set when the message arrives.
                responseClient.u = getServiceResponse;
                if (responseClient.s()) {
                    AskMode askMode = getServiceResponse.connectionInfo;
                    ItemClick configManager = ItemClick.getInstance();
                    ActionListener actionListener = null;
                    if (askMode != null) {
                        actionListener = askMode.actionListener;
                    }
                    // Keep the newest configuration; fall back to the default when none was sent
                    synchronized (configManager) {
                        if (actionListener == null) {
                            configManager.current = ItemClick.defaultValue;
                        } else {
                            ActionListener previous = (ActionListener) configManager.current;
                            // Example: with current version 3, a received version 5 replaces it
                            // while 2 or 3 leaves it; an empty current value is always replaced.
                            if (previous == null || previous.version < actionListener.version) {
                                configManager.current = actionListener;
                            }
                        }
                    }
                }
                // From here code 3 follows the code 1 path, except the extras come from the
                // response rather than the parcel.
                bundle = getServiceResponse.extras;
                Preconditions.checkNotNull(this.client, "onPostInitComplete can be called only once per call to getRemoteService");
                com.google.android.gms.common.internal.a_2 notifyClient = this.client;
                int responseId = this.sessionId;
                notifyClient.getClass();
                contactType = new ContactType(notifyClient, responseCode, responseBinder, bundle);
                handler = notifyClient.e;
                handler.sendMessage(handler.obtainMessage(1, responseId, -1, contactType));
                this.client = null;
                break;
            default:
                return false;
        }
        // Codes 1, 2 and 3 all reach this reply; unknown codes return false before reply is
        // touched.
        reply.writeNoException();
        return true;
    }
}
