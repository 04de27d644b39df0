/*
 * Reports a connection outcome to the client's listener i: a failure result is passed on as given,
 * and success is reported as ConnectionResult.RESULT_SUCCESS with handleSuccess returning true.
 */
package app.connection;

import com.google.android.gms.common.ConnectionResult;

public final class ServiceConnectionListener extends ContactCache {
    public final com.google.android.gms.common.internal.a_2 client;

    public ServiceConnectionListener(com.google.android.gms.common.internal.a_2 client, int i) {
        super(client, i, null);
        this.client = client;
    }

    @Override
    public final void handleResult(ConnectionResult connectionStatus) {
        this.client.i.a(connectionStatus);
        System.currentTimeMillis();
    }

    @Override
    public final boolean handleSuccess() {
        this.client.i.a(ConnectionResult.RESULT_SUCCESS);
        return true;
    }
}
