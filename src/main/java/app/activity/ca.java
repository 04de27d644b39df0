package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerO.
 */
public abstract class ca {
}
