package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to c3_2.
 */
public abstract class g7 {
}
