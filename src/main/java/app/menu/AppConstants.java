/*
 * Shared static state: two StatusCache instances, a volatile cache map and a volatile string
 * field.
 */
package app.menu;

import java.util.LinkedHashMap;

public abstract class AppConstants {

    public static final StatusCache lockA = new StatusCache();
    public static final StatusCache lockB = new StatusCache();
    public static volatile LinkedHashMap cache;
    public static volatile String emptyString = "";
}
