/*
 * One-element set whose iteration and copying go through a singleton list, while membership is
 * tested by lookup in the backing map.
 */
package app.activity;

import java.util.Iterator;

/** One-element key set; membership is looked up in the backing map. */
public final class ImmutableSingletonEntrySet extends ImmutableSet {

    public final transient ImmutableSingletonList entries;

    public final transient ImmutableMapBase map;

    public ImmutableSingletonEntrySet(ImmutableMapBase map, ImmutableSingletonList entries) {
        this.map = map;
        this.entries = entries;
    }

    @Override
    public final int copyInto(Object[] dest) {
        return entries.copyInto(dest);
    }

    @Override
    public final Iterator iterator() {
        return entries.listIterator(0);
    }

    @Override
    public final boolean contains(Object target) {
        // True only when the map returns a non-null value for target, so target is tested as a map
        // key, not compared with the list element.
        return map.get(target) != null;
    }

    @Override
    public final int size() {
        // Throws NullPointerException if map is null; otherwise the size is fixed at 1.
        map.getClass();
        return 1;
    }

}
