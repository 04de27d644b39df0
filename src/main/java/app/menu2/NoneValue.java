/*
 * ResultSink subclass that declares no fields or methods of its own.
 */
package app.menu2;

public final class NoneValue extends ResultSink {
}
