package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to u3_2.
 */
public abstract class x7 {
}
