package app.tasks;

import app.util.AbstractTask;

/**
 * A singleton subclass of AbstractTask with no members of its own.
 */
public final class EmptyTask extends AbstractTask {
    // The singleton instance of the EmptyTask.
    public static final EmptyTask INSTANCE = new EmptyTask();
}
