package q2;

/**
 * Makes or fetches a value on request.
 */
public interface Provider {
    Object get();
}
