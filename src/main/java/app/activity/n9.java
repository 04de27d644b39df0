package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to n5_2.
 */
public abstract class n9 {
}
