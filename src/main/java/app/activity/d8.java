package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to a4_2.
 */
public abstract class d8 {
}
