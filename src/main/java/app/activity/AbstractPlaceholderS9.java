package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerI.
 */
public abstract class AbstractPlaceholderS9 {
}
