package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to n0_2.
 */
public abstract class k_2 {
}
