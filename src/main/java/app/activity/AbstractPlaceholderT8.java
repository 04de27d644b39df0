package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to NestedThrowingEncoderQ.
 */
public abstract class AbstractPlaceholderT8 {
}
