package app.tasks2;

/**
 * Has no fields, so the shared INSTANCE can serve every use.
 */
public final class ShowStateNone extends GoogleTasksHelper {
    public static final ShowStateNone INSTANCE = new ShowStateNone();
}
