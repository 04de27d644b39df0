package app.client;

import android.os.IBinder;

import app.aidl.AidlProxy;

/**
 * The client telemetry service's binder proxy (TelemetryServiceClient.l; variant 4). Its one-way
 * log call is written by PayloadWrapper through the AidlProxy fields.
 */
public final class ServiceProxy extends AidlProxy {
    public ServiceProxy(IBinder remote, String descriptor, int variant) {
        super(remote, descriptor, variant);
    }
}
