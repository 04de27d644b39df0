package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to k5_2.
 */
public abstract class j9 {
}
