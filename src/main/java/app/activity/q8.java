package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingEncoderE.
 */
public abstract class q8 {
}
