package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;

import app.connection.ContactCache;
import app.connection.GetServiceResponse;
import app.dispatch2.ConnectionListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * A client bound to one Play services service (the library's GmsClient under its decompiled name):
 * the service's results come back as callbacks posted to the client's looper. The service id,
 * client settings and flags of the library's constructor are taken and not used.
 */
public abstract class a_2 {
    /** Runs the posted callbacks (message 1) on the client's looper. */
    public final Handler e;
    /** Told how binding the service went. */
    public ProgressCallbacks i;
    /** The service's last response, with its connection settings. */
    public GetServiceResponse u;
    /** The bound service, once connected. */
    public IInterface service;
    public final ConnectionListener connectedListener;
    public final ConnectionListener failedListener;

    public a_2(Context context, Looper looper, int serviceId, Object clientSettings,
            ConnectionListener connectedListener, ConnectionListener failedListener, int flags) {
        this.e = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ((ContactCache) msg.obj).deliver();
                }
            }
        };
        this.connectedListener = connectedListener;
        this.failedListener = failedListener;
    }

    /** Reports the outcome of binding the service. */
    public interface ProgressCallbacks {
        void a(ConnectionResult result);
    }

    /** The features the client's calls need. */
    public abstract Feature[] m();

    /** Extra arguments for the service request. */
    public Bundle n() {
        return new Bundle();
    }

    /** The lowest Play services version the client works with. */
    public int c() {
        return GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }

    /** The action that binds the service. */
    public abstract String q();

    /** The service's interface descriptor. */
    public abstract String p();

    /** Wraps the service's binder. */
    public abstract IInterface l(IBinder binder);

    /** Whether the service is looked up dynamically. */
    public boolean r() {
        return false;
    }

    /** Whether the client applies the telemetry settings the service sends. */
    public boolean s() {
        return false;
    }
}
