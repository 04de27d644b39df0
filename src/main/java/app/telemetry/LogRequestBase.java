package app.telemetry;

/** A batch of log events to send; see LogRequest. */
public abstract class LogRequestBase {
}
