package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to b4_2.
 */
public abstract class e8 {
}
