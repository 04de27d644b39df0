package app.receiver;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback;
import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService;
import androidx.core.content.UnusedAppRestrictionsBackportService;

/**
 * In-process binder for IUnusedAppRestrictionsBackportService. It handles code 1 itself and passes
 * other codes to Binder.
 */
public final class UnusedRestrictionsBinder extends Binder implements IUnusedAppRestrictionsBackportService {
    public final UnusedAppRestrictionsBackportService service;

    public UnusedRestrictionsBinder(UnusedAppRestrictionsBackportService unusedAppRestrictionsBackportService) {
        super();
        this.service = unusedAppRestrictionsBackportService;
        // This lets queryLocalInterface return this object directly to callers in the same
        // process.
        attachInterface(this, IUnusedAppRestrictionsBackportService.DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /** The service's own answer: its binder (onBind) asks isPermissionRevocationEnabled. */
    @Override
    public final void isPermissionRevocationEnabledForApp(IUnusedAppRestrictionsBackportCallback callback) throws RemoteException {
        IUnusedAppRestrictionsBackportService.Stub.asInterface(this.service.onBind(null)).isPermissionRevocationEnabledForApp(callback);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = IUnusedAppRestrictionsBackportService.DESCRIPTOR;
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
        // A binder from this process is used as is; a remote one is wrapped in a proxy
        // (asInterface does both, and gives null for a null binder).
        IUnusedAppRestrictionsBackportCallback callback = IUnusedAppRestrictionsBackportCallback.Stub.asInterface(readStrongBinder);
        // A null binder ends the call without reaching the service, but true is still returned.
        if (callback == null) {
            return true;
        }
        isPermissionRevocationEnabledForApp(callback);
        return true;
    }
}
