package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerR.
 */
public abstract class AbstractPlaceholderU9 {
}
