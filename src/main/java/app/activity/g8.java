package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to d4_2.
 */
public abstract class g8 {
}
