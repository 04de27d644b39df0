package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to l5_2.
 */
public abstract class k9 {
}
