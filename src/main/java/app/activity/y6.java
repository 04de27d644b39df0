package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerX.
 */
public abstract class y6 {
}
