package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerH.
 */
public abstract class v8 {
}
