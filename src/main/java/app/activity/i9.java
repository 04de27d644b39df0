package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to j5_2.
 */
public abstract class i9 {
}
