package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to j4_2.
 */
public abstract class m8 {
}
