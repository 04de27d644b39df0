package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to b3_2.
 */
public abstract class f7 {
}
