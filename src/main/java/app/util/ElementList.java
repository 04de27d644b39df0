package app.util;

/**
 * The list view of a read-only set's elements, kept once made.
 */
public abstract class ElementList extends ImmutableList {
}
