package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to a5_2.
 */
public abstract class d9 {
}
