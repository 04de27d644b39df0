package binder;

import android.os.IBinder;
import android.os.IInterface;

/** Client side of a remote binder interface: the binder and the descriptor each call writes first. */
public abstract class RemoteProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
