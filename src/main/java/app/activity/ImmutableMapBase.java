package app.activity;

import java.util.Map;

/**
 * Base of the read-only maps whose entry sets are ImmutableEntrySet and
 * ImmutableSingletonEntrySet; those sets look their members up with get.
 */
public abstract class ImmutableMapBase implements Map {
}
