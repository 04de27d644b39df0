package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to h2_2.
 */
public abstract class o6 {
}
