package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar2E.
 */
public abstract class LocalizedText {
}
