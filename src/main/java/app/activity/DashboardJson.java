package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerK.
 */
public abstract class DashboardJson {
}
