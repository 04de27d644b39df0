package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar1B.
 */
public abstract class a8 {
}
