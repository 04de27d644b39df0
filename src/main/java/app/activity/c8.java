package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar4C.
 */
public abstract class c8 {
}
