package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to i4_2.
 */
public abstract class l8 {
}
