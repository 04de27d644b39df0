package app.telemetry;

/** The network type and mobile subtype a log event was recorded on. */
public final class NetworkInfo extends NetworkInfoBase {
    public final Object networkType;
    public final Object mobileSubtype;

    public NetworkInfo(Object networkType, Object mobileSubtype) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }
}
