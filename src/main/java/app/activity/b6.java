package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerQ.
 */
public abstract class b6 {
}
