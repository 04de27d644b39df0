package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar2F.
 */
public abstract class b7 {
}
