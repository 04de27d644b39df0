package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar9.
 */
public abstract class d7 {
}
