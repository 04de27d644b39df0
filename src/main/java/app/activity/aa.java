package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to h5_2.
 */
public abstract class aa {
}
