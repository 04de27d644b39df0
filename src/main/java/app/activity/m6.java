package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to f2_2.
 */
public abstract class m6 {
}
