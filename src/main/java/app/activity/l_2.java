package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to NestedThrowingEncoderM.
 */
public abstract class l_2 {
}
