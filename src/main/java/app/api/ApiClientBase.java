package app.api;

import android.app.Activity;
import android.content.Context;

import app.ui.ApiDescriptor;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Base of a client of one Play services API (the library's GoogleApi, whose constructor taking an
 * activity and whose call submission are private). No Play services run on this host, so a
 * submitted call fails as not connected.
 */
public abstract class ApiClientBase {
    protected ApiClientBase(Context context, Activity activity, ApiDescriptor api, Api.ApiOptions options,
            GoogleApi.Settings settings) {
    }

    /** Submits call by method (2 is a best-effort write). */
    protected final <T> Task<T> submitCall(int method, TaskApiCall<?, T> call) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
