/*
 * Read-only window of length elements onto a parent ImmutableList, starting at offset. get and
 * subList translate indices into the parent, and internalArray returns the parent's array.
 */
package app.util;

public final class SubListView extends ImmutableList {
    public final transient int length;
    public final transient int offset;
    public final ImmutableList parent;

    @Override
    public final int totalSize() {
        // For example, with parent base 0, offset 2 and length 3, the view ends at 5.
        return parent.baseSize() + offset + length;
    }

    @Override
    public final int baseSize() {
        return parent.baseSize() + offset;
    }

    public SubListView(ImmutableList immutableList, int i, int i2) {
        parent = immutableList;
        offset = i;
        length = i2;
    }

    @Override
    public final Object get(int i) {
        // The index is checked against the view's length before shifting, so view index 0 reads
        // parent index offset.
        Preconditions2.checkElementIndex(i, length);
        return parent.get(i + offset);
    }

    @Override
    public final Object[] internalArray() {
        return parent.internalArray();
    }

    @Override
    public final ImmutableList subList(int i, int i2) {
        Preconditions2.checkRangeIndex(i, i2, length);
        ImmutableList immutableList = parent;
        int i3 = offset;
        // Sub-lists are taken from the parent, so views never stack. For example, subList(1,2) on
        // a view at offset 3 asks the parent for 4 to 5.
        return immutableList.subList(i + i3, i2 + i3);
    }

    @Override // java.util.Collection, java.util.List
    public final int size() {
        return length;
    }
}
