package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to b2_2.
 */
public abstract class i6 {
}
