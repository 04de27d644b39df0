package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to e5_2.
 */
public abstract class h9 {
}
