package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to k4_2.
 */
public abstract class n8 {
}
