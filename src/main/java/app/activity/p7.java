package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to j3_2.
 */
public abstract class p7 {
}
