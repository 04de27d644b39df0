package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerY.
 */
public abstract class y7 {
}
