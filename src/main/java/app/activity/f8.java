package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to c4_2.
 */
public abstract class f8 {
}
