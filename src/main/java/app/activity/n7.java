package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to i3_2.
 */
public abstract class n7 {
}
