package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to NestedThrowingEncoderR.
 */
public abstract class q9 {
}
