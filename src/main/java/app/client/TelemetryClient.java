/*
 * A Google Play Services API client for ClientTelemetry. API pairs the name "ClientTelemetry.API"
 * with its builder and key. sendRequest wraps a TelemetryData in a call that requires the
 * telemetry feature and submits it through the base class.
 */
package app.client;

import android.app.Activity;
import android.content.Context;

import app.api.ApiClientBase;
import app.connection.ClientOptions;
import app.dispatch2.RequestBuilder;
import app.features.TelemetryFeatures;
import app.profile.PayloadWrapper;
import app.ui.ApiDescriptor;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.internal.auth.g2_2;
import com.google.android.gms.tasks.Task;

/**
 * Google Play Services ile iletişim kuran istemci sınıfı.
 */
public final class TelemetryClient extends ApiClientBase {
    public static final ApiDescriptor API;

    static {
        app.runtime.RuntimeClock clientKey = new app.runtime.RuntimeClock(19);
        g2_2 clientBuilder = new g2_2(5);
        API = new ApiDescriptor("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, Activity activity, ApiDescriptor api, ClientOptions options, GoogleApi.Settings listener) {
        super(context, activity, api, options, listener);
    }

    public final Task sendRequest(TelemetryData request) {
        RequestBuilder builder = RequestBuilder.builder();
        // The call declares the telemetry feature, so the connected service must support it.
        builder.features = new Feature[]{TelemetryFeatures.TELEMETRY_FEATURE};
        // Auto-resolution is turned off for this call.
        builder.autoResolve = false;
        builder.payload = new PayloadWrapper(2, request);
        // Returns the Task that the base class gives back for the built call.
        return submitCall(2, builder.build());
    }
}
