package app.tasks;

import app.util.AbstractTask;

/**
 * A subclass of AbstractTask with no members of its own.
 */
public final class NullTask extends AbstractTask {
}
