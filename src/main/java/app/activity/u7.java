package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerA.
 */
public abstract class u7 {
}
