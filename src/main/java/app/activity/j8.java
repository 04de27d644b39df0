package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to g4_2.
 */
public abstract class j8 {
}
