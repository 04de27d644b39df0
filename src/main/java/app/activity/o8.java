package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to l4_2.
 */
public abstract class o8 {
}
