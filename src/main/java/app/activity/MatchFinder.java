package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to d1.
 */
public abstract class MatchFinder {
}
