package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to l1_2.
 */
public abstract class h0_2 {
}
