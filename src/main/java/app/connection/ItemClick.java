package app.connection;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

/** Keeps the newest telemetry settings the services sent, for the whole process. */
public final class ItemClick {
    /** The settings in force when none were sent: version 0, telemetry off. */
    public static final ActionListener defaultValue = new ActionListener(new RootTelemetryConfiguration(0, false, false, 0, 0));
    private static ItemClick instance;

    public Object current;

    public static synchronized ItemClick getInstance() {
        if (instance == null) {
            instance = new ItemClick();
        }
        return instance;
    }
}
