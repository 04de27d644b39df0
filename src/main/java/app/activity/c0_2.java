package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to f1_2.
 */
public abstract class c0_2 {
}
