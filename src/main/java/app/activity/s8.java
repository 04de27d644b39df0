package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to m4_2.
 */
public abstract class s8 {
}
