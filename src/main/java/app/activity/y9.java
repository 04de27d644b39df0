package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to f5_2.
 */
public abstract class y9 {
}
