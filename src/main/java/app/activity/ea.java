package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ThrowingHandlerU.
 */
public abstract class ea {
}
