package app.telemetry;

import java.util.ArrayList;

/** A batch of log events, sent in list order. */
public final class LogRequest extends LogRequestBase {
    public final ArrayList events;

    public LogRequest(ArrayList events) {
        this.events = events;
    }
}
