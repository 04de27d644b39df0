/*
 * Works out once how sign-in can be reached on this device and keeps the answer in a static field
 * that every instance reads and writes. The first call to resolveAvailability asks the shared
 * options object for a status code and turns it into mode 4, 3 or 2. It stores that mode, so later
 * calls return it without probing again.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import apiclient.ClientBase;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.api.Api;
import app.ui2.PlayServicesOptions;

import com.google.android.gms.dynamite.DynamiteModule;

/** Client that probes once, per process, how sign-in can be reached on this device. */
public final class PlayServicesChecker extends ClientBase {
    // 1 until probed; then 4 (services available), 3 (fallback package present) or 2.
    public static int availabilityCode = 1;

    public PlayServicesChecker(
        Context context,
        Activity activity,
        Api store,
        Api.ApiOptions connListener,
        OnConnectionFailedListener failListener) {
        super(context, activity, store, connListener, failListener);
    }

    /** Returns the cached availability mode, probing it on the first call. */
    public final synchronized int resolveAvailability() {
        // The value 1 marks "not yet probed". After the first call the field always holds 2, 3 or
        // 4, so this branch runs at most once unless the field is reset elsewhere.
        if (availabilityCode == 1) {
            Context ctx = this.appContext;
            app.ui2.PlayServicesOptions options =
                app.ui2.PlayServicesChecker.options;

            int mode;
            int code = options.checkAvailability(ctx, 12451000);
            // Only a zero status code means the services are usable directly, which gives mode 4.
            if (code == 0) {
                mode = 4;
                availabilityCode = 4;
            } else {
                Intent resolution = options.errorIntent(code, ctx, null);
                // Mode 3 needs two things: no error intent for the code, and a non-zero remote
                // version for the fallback module. If an intent exists, mode 2 is chosen even when
                // the fallback module is installed.
                if ((resolution == null) && (DynamiteModule.getRemoteVersion(ctx, "com.google.android.gms.auth.api.fallback") != 0)) {
                    mode = 3;
                    availabilityCode = 3;
                } else {
                    mode = 2;
                    availabilityCode = 2;
                }
            }
            return mode;

        }
        return availabilityCode;
    }
}
