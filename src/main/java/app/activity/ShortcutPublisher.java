package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to k0_2.
 */
public abstract class ShortcutPublisher {
}
