/*
 * Exposes a window of a caller-owned array as a list of length entries. Entry i is read from
 * elements[2i + offset], so only every second slot counts.
 */
package app.util;

import java.util.Objects;

public final class OffsetArrayList extends CompactSizeProvider {
    public final transient Object[] elements;
    public final transient int length;
    public final transient int offset;

    /**
     * Keeps the caller's array reference, so later writes to that array show through get.
     */
    public OffsetArrayList(Object[] elements, int offset, int length) {
        this.elements = elements;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int i) {
        Preconditions2.checkIndex(i, this.length);
        // Entry i lives at 2i + offset; with offset 1, get(2) reads elements[5]. A null slot makes
        // requireNonNull throw NullPointerException.
        Object obj = this.elements[i + i + this.offset];
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
