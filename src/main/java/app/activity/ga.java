package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerL.
 */
public abstract class ga {
}
