package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to h1_2.
 */
public abstract class ActivityContext {
}
