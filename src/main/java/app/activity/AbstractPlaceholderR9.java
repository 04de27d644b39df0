package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerC.
 */
public abstract class AbstractPlaceholderR9 {
}
