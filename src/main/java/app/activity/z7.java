package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar1.
 */
public abstract class z7 {
}
