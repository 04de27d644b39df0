package app.telemetry;

/** Who sends a log request; see ClientInfo. */
public abstract class ClientInfoBase {
}
