package app.connection;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/** The service's answer to a client's bind: its binder on success, which connects the client. */
public final class ContactType extends ContactCache {
    public final IBinder binder;

    public ContactType(com.google.android.gms.common.internal.a_2 owner, int statusCode, IBinder binder, Bundle resolution) {
        super(owner, statusCode, resolution);
        this.binder = binder;
    }

    /** Connects when the binder is the service the client asked for. */
    @Override
    public boolean handleSuccess() {
        try {
            String descriptor = binder.getInterfaceDescriptor();
            if (!owner.p().equals(descriptor)) {
                Log.w("GmsClient", "service descriptor mismatch: " + owner.p() + " vs. " + descriptor);
                return false;
            }
        } catch (RemoteException e) {
            Log.w("GmsClient", "service probably died");
            return false;
        }
        IInterface service = owner.l(binder);
        if (service == null) {
            return false;
        }
        owner.service = service;
        if (owner.connectedListener != null) {
            owner.connectedListener.onConnected(null);
        }
        return true;
    }

    @Override
    public void handleResult(ConnectionResult connectionResult) {
        if (owner.failedListener != null) {
            owner.failedListener.onConnectionFailed(connectionResult);
        }
    }
}
