package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingEncoderC.
 */
public abstract class u6 {
}
