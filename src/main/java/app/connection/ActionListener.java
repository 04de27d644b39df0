package app.connection;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

/** The telemetry settings Play services sends a client, with the version that orders them. */
public final class ActionListener {
    public final RootTelemetryConfiguration configuration;
    public final int version;

    public ActionListener(RootTelemetryConfiguration configuration) {
        this.configuration = configuration;
        this.version = configuration.getVersion();
    }
}
