package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to s3_2.
 */
public abstract class v7 {
}
