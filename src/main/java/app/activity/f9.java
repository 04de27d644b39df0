package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to c5_2.
 */
public abstract class f9 {
}
