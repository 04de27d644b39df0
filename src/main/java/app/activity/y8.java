package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar4.
 */
public abstract class y8 {
}
