package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to t3_2.
 */
public abstract class w7 {
}
