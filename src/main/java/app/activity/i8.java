package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to f4_2.
 */
public abstract class i8 {
}
