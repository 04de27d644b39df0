package app.util;

/**
 * The options of the SDK that logs through a LogTransport; the transport requires them.
 */
public final class Transport {
}
