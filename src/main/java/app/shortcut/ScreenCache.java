/*
 * One process-wide ConcurrentHashMap in a static field, with untyped keys and values, shared by
 * all code that reads it.
 */
package app.shortcut;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ScreenCache {
   public static final ConcurrentHashMap cache = new ConcurrentHashMap();
}
