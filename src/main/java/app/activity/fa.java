package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingEncoderH.
 */
public abstract class fa {
}
