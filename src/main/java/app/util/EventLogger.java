package app.util;

/**
 * The logger of one set of options, as LoggerRegistry hands it out.
 */
public final class EventLogger {
    public final LoggingOptions options;

    public EventLogger(LoggingOptions options) {
        this.options = options;
    }
}
