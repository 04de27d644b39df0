package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to d2_2.
 */
public abstract class k6 {
}
