package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to g5_2.
 */
public abstract class z9 {
}
