package app.util;

/**
 * A part of a logged event with no fields of its own (ServiceBundle holds it).
 */
public final class TaskDelete {
}
