package app.telemetry;

/** The Android device fields of a log request's client info; see AndroidClientInfo. */
public abstract class ClientInfoValue {
}
