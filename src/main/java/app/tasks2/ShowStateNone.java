/*
 * Config case with no fields of its own, shared through INSTANCE.
 */
package app.tasks2;

public final class ShowStateNone extends Config {
    public static final ShowStateNone INSTANCE = new ShowStateNone();
}
