package app.connection;

import android.app.PendingIntent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * One result the service sent a client, delivered later on the client's looper: status 0 is a
 * success; any other status is a failure with that code (and the resolution the bundle carries).
 */
public abstract class ContactCache {
    public final com.google.android.gms.common.internal.a_2 owner;
    public final int statusCode;
    public final Bundle resolution;

    public ContactCache(com.google.android.gms.common.internal.a_2 owner, int statusCode, Bundle resolution) {
        this.owner = owner;
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public abstract void handleResult(ConnectionResult connectionResult);

    public abstract boolean handleSuccess();

    /** A success that the subclass cannot complete is reported as an internal error (8). */
    public final void deliver() {
        if (statusCode == 0) {
            if (!handleSuccess()) {
                handleResult(new ConnectionResult(8, null));
            }
            return;
        }
        PendingIntent pendingIntent = resolution == null ? null : (PendingIntent) resolution.getParcelable("pendingIntent");
        handleResult(new ConnectionResult(statusCode, pendingIntent));
    }
}
