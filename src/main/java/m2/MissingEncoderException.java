package m2;

/**
 * Thrown when no encoder is registered for the class of the value to write.
 */
public final class MissingEncoderException extends RuntimeException {
    public MissingEncoderException(String message) {
        super(message);
    }
}
