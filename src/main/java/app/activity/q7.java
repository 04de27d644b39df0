package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to l3_2.
 */
public abstract class q7 {
}
