package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to e4_2.
 */
public abstract class h8 {
}
