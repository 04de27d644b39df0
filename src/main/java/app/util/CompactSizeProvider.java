package app.util;

/**
 * A read-only list over slots of a backing array (OffsetArrayList's base).
 */
public abstract class CompactSizeProvider extends ImmutableList {
}
