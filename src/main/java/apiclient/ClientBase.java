package apiclient;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

/**
 * Base of a client of one Play services API (the library's GoogleApi, whose constructor taking
 * an activity is private): the application context the client works in.
 */
public abstract class ClientBase {
    public final Context appContext;

    protected ClientBase(Context context, Activity activity, Api api, Api.ApiOptions options,
            OnConnectionFailedListener failListener) {
        this.appContext = context.getApplicationContext();
    }
}
