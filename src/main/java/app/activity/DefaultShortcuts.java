package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to m0_2.
 */
public abstract class DefaultShortcuts {
}
