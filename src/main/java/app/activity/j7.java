package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to f3_2.
 */
public abstract class j7 {
}
