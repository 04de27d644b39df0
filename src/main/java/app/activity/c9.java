package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar4B.
 */
public abstract class c9 {
}
