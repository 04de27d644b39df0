package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to a2_2.
 */
public abstract class h6 {
}
