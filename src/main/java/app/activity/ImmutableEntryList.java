/*
 * Presents an ImmutableEntrySet's flat key/value array as a list of entries, building each entry
 * only when it is read.
 */
package app.activity;

import app.util.IndexChecks;
import java.util.AbstractMap;
import java.util.Objects;

/** Fixed-size view of ImmutableEntrySet created for iteration */
public final class ImmutableEntryList extends ImmutableList {

    public final ImmutableEntrySet source;

    public ImmutableEntryList(ImmutableEntrySet source) {
        this.source = source;
    }

    @Override
    public final Object get(int i) {
        ImmutableEntrySet source = this.source;
        // Bounds are the pair count, not the array length: with 3 pairs, only 0 to 2 are valid.
        IndexChecks.checkIndex(i, source.size);
        Object[] keyValuePairs = source.entries;
        // Pair i occupies slots 2i and 2i+1, so i=2 reads slots 4 and 5. A null slot throws.
        Object key = Objects.requireNonNull(keyValuePairs[i + i]);
        Object value = Objects.requireNonNull(keyValuePairs[i + i + 1]);
        // Each call returns a new entry object.
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    @Override
    public final int size() {
        return source.size;
    }
}
