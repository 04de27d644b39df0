package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerB.
 */
public abstract class u8 {
}
