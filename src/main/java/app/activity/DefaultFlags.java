/*
 * Holds a zero constant; its static block builds a map and discards it.
 */
package app.activity;

import java.util.HashMap;

public abstract class DefaultFlags {
    public static final int NONE = 0;

    static {
        new HashMap<>();
    }
}
