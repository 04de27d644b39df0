package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerT.
 */
public abstract class x8 {
}
