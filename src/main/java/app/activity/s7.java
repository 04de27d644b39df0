package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to NestedThrowingEncoderJ.
 */
public abstract class s7 {
}
