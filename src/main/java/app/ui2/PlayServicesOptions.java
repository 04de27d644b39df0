package app.ui2;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/** Whether Play services can serve a client on this device, and how to resolve it when not. */
public final class PlayServicesOptions {
    /** 0 when Play services of at least {@code minVersion} are available, else the error code. */
    public int checkAvailability(Context context, int minVersion) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context, minVersion);
    }

    /** The intent that resolves the error {@code code}, or null when there is none. */
    public Intent errorIntent(int code, Context context, String trackingSource) {
        return GoogleApiAvailabilityLight.getInstance().getErrorResolutionIntent(context, code, trackingSource);
    }
}
