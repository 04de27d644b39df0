package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar3.
 */
public abstract class r_2 {
}
