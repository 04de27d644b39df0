package app.activity;

/**
 * The options of the SDK that logs through a TransportLogger; the logger requires them.
 */
public final class ja {
}
