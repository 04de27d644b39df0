package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar2J.
 */
public abstract class b8 {
}
