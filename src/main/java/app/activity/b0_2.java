package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to g1_2.
 */
public abstract class b0_2 {
}
