package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to h4_2.
 */
public abstract class k8 {
}
