package app.telemetry;

/** The sending client of a log request: always an Android app, with its device fields. */
public final class ClientInfo extends ClientInfoBase {
    public final ClientInfoValue androidClientInfo;

    public ClientInfo(ClientInfoValue androidClientInfo) {
        this.androidClientInfo = androidClientInfo;
    }
}
