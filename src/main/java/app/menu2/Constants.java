/*
 * Holds a singleton INSTANCE and a shared EMPTY SessionVersion built from zero.
 */
package app.menu2;

public final class Constants {
    public static final Constants INSTANCE = new Constants();

    public static final SessionVersion EMPTY = new SessionVersion(0, "");
}
