package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to e1_2.
 */
public abstract class CharFilter {
}
