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
}
