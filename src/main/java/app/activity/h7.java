package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to d3_2.
 */
public abstract class h7 {
}
