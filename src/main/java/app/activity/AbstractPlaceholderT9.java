package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to k2_2.
 */
public abstract class AbstractPlaceholderT9 {
}
