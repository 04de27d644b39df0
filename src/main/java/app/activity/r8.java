package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingEncoderK.
 */
public abstract class r8 {
}
