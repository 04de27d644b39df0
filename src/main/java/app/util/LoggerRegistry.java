package app.util;

import java.util.HashMap;

/**
 * The loggers made so far, one per options: get(options) makes the EventLogger on first use and
 * hands the same one out afterwards. kind 0 is the logger registry.
 */
public final class LoggerRegistry {
    public final int kind;
    private final HashMap<Object, Object> loggers = new HashMap<>();

    public LoggerRegistry(int kind) {
        this.kind = kind;
    }

    public synchronized Object get(Object options) {
        Object logger = loggers.get(options);
        if (logger == null) {
            logger = new EventLogger((LoggingOptions) options);
            loggers.put(options, logger);
        }
        return logger;
    }
}
