/*
 * A binder client for the Play Services ClientTelemetry service. It returns the service start
 * action, the interface descriptor and the telemetry feature list. It builds a connect bundle from
 * ClientOptions and wraps the returned binder in ServiceProxy. The options passed in are kept only
 * to fill that bundle.
 */
package app.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import app.connection.ClientOptions;
import app.dispatch.FormController;
import app.dispatch2.ConnectionListener;
import app.features.TelemetryFeatures;

/**
 * Google Play Services "ClientTelemetry" servisine bağlanan istemci.
 */
public final class TelemetryServiceClient extends com.google.android.gms.common.internal.a_2 {
    public final ClientOptions options;

    public TelemetryServiceClient(Context context, Looper looper, FormController clientSettings, ClientOptions options,
            ConnectionListener connectedListener, ConnectionListener failedListener) {
        super(context, looper, 270, clientSettings, connectedListener, failedListener, 0);
        this.options = options;
    }

    @Override
    public final Feature[] m() {
        return TelemetryFeatures.TELEMETRY_FEATURES;
    }

    @Override
    public final Bundle n() {
        ClientOptions options = this.options;
        // getClass() throws NullPointerException right away if options is null, before the bundle
        // is built.
        options.getClass();
        Bundle bundle = new Bundle();
        String apiName = options.apiName;
        // The bundle carries the api name under the key "api" only when it is set. Otherwise the
        // bundle is empty.
        if (apiName != null) {
            bundle.putString("api", apiName);
        }
        return bundle;
    }

    @Override
    public final int c() {
        return 203400000;
    }

    @Override
    public final String q() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final String p() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final IInterface l(IBinder binder) {
        // A null binder gives null instead of a proxy.
        if (binder == null) {
            return null;
        }
        // If the binder's local interface is already a ServiceProxy it is reused. Otherwise a new
        // ServiceProxy wraps the binder with the same descriptor.
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof ServiceProxy) {
            return (ServiceProxy) queryLocalInterface;
        }
        return new ServiceProxy(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 4);
    }

    @Override
    public final boolean r() {
        return true;
    }
}
