package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to n4_2.
 */
public abstract class p8 {
}
