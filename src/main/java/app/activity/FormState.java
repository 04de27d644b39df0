package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to h3_2.
 */
public abstract class FormState {
}
