package app.receiver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.content.UnusedAppRestrictionsBackportService;

import app.restrict.RestrictionsCallback;
import app.restrict.RestrictionsCallbackProxy;
import app.restrict.RestrictionsService;

/**
 * In-process binder for RestrictionsService. It handles code 1 itself and passes other codes to
 * Binder.
 */
public final class UnusedRestrictionsBinder extends Binder implements RestrictionsService {
    public final UnusedAppRestrictionsBackportService service;

    public UnusedRestrictionsBinder(UnusedAppRestrictionsBackportService unusedAppRestrictionsBackportService) {
        super();
        this.service = unusedAppRestrictionsBackportService;
        // This lets queryLocalInterface return this object directly to callers in the same
        // process.
        attachInterface(this, RestrictionsService.descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = RestrictionsService.descriptor;
        // Codes 1 to 16777215 are the call range, FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION.
        // enforceInterface throws if the token does not match the descriptor.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface(descriptor);
        }
        // 1598968902 is Binder.INTERFACE_TRANSACTION; it is answered with the descriptor alone.
        if (code == 1598968902) {
            reply.writeString(descriptor);
            return true;
        }
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        IBinder readStrongBinder = data.readStrongBinder();
        RestrictionsCallback callback;
        if (readStrongBinder == null) {
            callback = null;
        } else {
            // A binder from this process is used as is; a remote one is wrapped in a proxy.
            IInterface localInterface = readStrongBinder.queryLocalInterface(RestrictionsCallback.descriptor);
            if (localInterface != null && localInterface instanceof RestrictionsCallback) {
                callback = (RestrictionsCallback) localInterface;
            } else {
                RestrictionsCallbackProxy restrictionsCallbackProxy = new RestrictionsCallbackProxy();
                restrictionsCallbackProxy.remote = readStrongBinder;
                callback = restrictionsCallbackProxy;
            }
        }
        // A null binder ends the call without reaching the service, but true is still returned.
        if (callback == null) {
            return true;
        }
        this.service.a();
        return true;
    }
}
