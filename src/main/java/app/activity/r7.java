package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to m3_2.
 */
public abstract class r7 {
}
