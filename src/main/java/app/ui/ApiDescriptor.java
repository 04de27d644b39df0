package app.ui;

import app.runtime.RuntimeClock;

import com.google.android.gms.internal.auth.g2_2;

/** A Play services API (the library's Api): its name, its client builder and its client key. */
public final class ApiDescriptor {
    public final String name;
    public final g2_2 clientBuilder;
    public final RuntimeClock clientKey;

    public ApiDescriptor(String name, g2_2 clientBuilder, RuntimeClock clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }
}
