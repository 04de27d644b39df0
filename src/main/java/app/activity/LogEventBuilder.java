package app.activity;

/**
 * The builder of the event TransportLogger logs: its context (the timing part).
 */
public final class LogEventBuilder {
    public Object context;
}
