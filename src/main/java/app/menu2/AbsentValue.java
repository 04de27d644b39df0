/*
 * ResultSink subclass with one shared INSTANCE and no members of its own.
 */
package app.menu2;

public final class AbsentValue extends ResultSink {
    public static final AbsentValue INSTANCE = new AbsentValue();
}
