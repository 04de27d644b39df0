package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar3B.
 */
public abstract class a7 {
}
