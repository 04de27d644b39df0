package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to e3_2.
 */
public abstract class i7 {
}
