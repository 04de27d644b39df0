package app.telemetry;

/** The network a log event was recorded on; see NetworkInfo. */
public abstract class NetworkInfoBase {
}
