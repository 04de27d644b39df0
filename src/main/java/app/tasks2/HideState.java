/*
 * Config case with no fields of its own, shared through INSTANCE.
 */
package app.tasks2;

public final class HideState extends Config {
    public static final HideState INSTANCE = new HideState();
}
