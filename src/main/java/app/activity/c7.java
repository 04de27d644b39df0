package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar1C.
 */
public abstract class c7 {
}
