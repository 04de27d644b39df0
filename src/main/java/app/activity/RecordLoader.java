package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to a1_2.
 */
public abstract class RecordLoader {
}
