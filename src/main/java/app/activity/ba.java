package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to i5_2.
 */
public abstract class ba {
}
