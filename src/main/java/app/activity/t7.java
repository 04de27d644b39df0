package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to NestedThrowingEncoderP.
 */
public abstract class t7 {
}
