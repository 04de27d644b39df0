/*
 * Exposes one pair slot of a shared flat array as a list holding a single element.
 */
package app.activity;

import app.util.IndexChecks;
import java.util.Objects;

/** One-element list read from a key/value array at the given offset. */
public final class ImmutableSingletonList extends ImmutableList {

    public final transient Object[] elements;
    public final transient int offset;
    public final transient int size;

    public ImmutableSingletonList(Object[] elements, int offset) {
        this.elements = elements;
        this.offset = offset;
        this.size = 1;
    }

    @Override
    public final Object get(int i) {
        IndexChecks.checkIndex(i, size);
        // Only i=0 passes the check, so this reads elements[offset]. For example, offset 1 reads
        // the second array slot. A null in that slot throws.
        return Objects.requireNonNull(elements[i + i + offset]);
    }

    @Override
    public final int size() {
        return size;
    }
}
