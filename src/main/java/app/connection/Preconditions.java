package app.connection;

import java.util.Objects;

/**
 * Equality of possibly-null values (Guava's Objects.equal), as KeyedRecord compares its fields.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Returns the reference, or throws with the message when it is null. */
    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
