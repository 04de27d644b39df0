/*
 * Throws NullPointerException carrying the given message when the object is null, and otherwise
 * returns without effect.
 */
package app.util;

public abstract class Preconditions {
    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }
}
