package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar2G.
 */
public abstract class a9 {
}
