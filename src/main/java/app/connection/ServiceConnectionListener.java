package app.connection;

import app.ui2.ConnectionStatus;

public final class ServiceConnectionListener extends ContactCache {
    public final com.google.android.gms.common.internal.a_2 client;

    public ServiceConnectionListener(com.google.android.gms.common.internal.a_2 client, int i) {
        super(client, i, null);
        this.client = client;
    }

    @Override
    public final void handleResult(ConnectionStatus connectionStatus) {
        // The received status is forwarded unchanged. The timestamp read below is discarded.
        this.client.i.a(connectionStatus);
        System.currentTimeMillis();
    }

    @Override
    public final boolean handleSuccess() {
        // Success always reports DEFAULT_STATUS and returns true.
        this.client.i.a(ConnectionStatus.DEFAULT_STATUS);
        return true;
    }
}
