/*
 * Holds a shared FieldCallback built from three null arguments, and a mutable fallback slot.
 */
package app.coroutines2;

import text.font.FieldCallback;

public abstract class CoroutineDefaults {
    public static final FieldCallback EMPTY = new FieldCallback(null, null, null);
    public static FieldCallback fallback;
}
