package y1;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The authorization service: e its interface name, written first into each call's parcel;
 * c(parcel, code) sends the call one way and frees the parcel.
 */
public class g_2 {
    public final IBinder remote;
    public final String e;

    public g_2(IBinder remote, String descriptor) {
        this.remote = remote;
        this.e = descriptor;
    }

    public final void c(Parcel data, int code) throws RemoteException {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
