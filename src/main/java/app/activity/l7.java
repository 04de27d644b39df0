package app.activity;

/**
 * The log request TransportLogger encodes: the one event it sends.
 */
public final class l7 {
    public final LogEventBuilder event;

    public l7(LogEventBuilder event) {
        this.event = event;
    }
}
