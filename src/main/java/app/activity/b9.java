package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar1D.
 */
public abstract class b9 {
}
