package error;

/**
 * Thrown where the code meets a case it has no branch for (built with the branch's kind), or to
 * wrap the cause that ended a start-up pass.
 */
public final class UnknownStateException extends RuntimeException {
    public UnknownStateException(int kind) {
        super("No branch for case " + kind);
    }

    public UnknownStateException(Throwable cause) {
        super(cause);
    }
}
