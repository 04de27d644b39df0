/*
 * Config case with no fields of its own, shared through INSTANCE.
 */
package app.tasks2;

public final class DefaultState extends Config {
    public static final DefaultState INSTANCE = new DefaultState();
}
