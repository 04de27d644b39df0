package s1;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A Play services service: e its interface name, written first into each call's parcel; a(parcel,
 * code) sends the call one way and frees the parcel.
 */
public class e_2 {
    public final IBinder remote;
    public final String e;

    public e_2(IBinder remote, String descriptor) {
        this.remote = remote;
        this.e = descriptor;
    }

    public final void a(Parcel data, int code) throws RemoteException {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
