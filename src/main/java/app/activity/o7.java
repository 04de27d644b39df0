package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to k3_2.
 */
public abstract class o7 {
}
