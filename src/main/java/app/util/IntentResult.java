package app.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list iterator over an {@link ImmutableList} (the code names it IntentResult).
 */
public final class IntentResult extends IteratorBase implements ListIterator {
    private final int size;
    private int index;
    private final ImmutableList list;

    public IntentResult(ImmutableList list, int startIndex) {
        super(1);
        int size = list.size();
        // startIndex may equal size, which places the cursor after the last element.
        if (startIndex < 0 || startIndex > size) {
            throw new IndexOutOfBoundsException(IndexChecks.positionIndexMessage(startIndex, size, "index"));
        }
        this.size = size;
        this.index = startIndex;
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < size;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(index++);
    }

    @Override
    public int nextIndex() {
        return index;
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return list.get(--index);
    }

    @Override
    public int previousIndex() {
        return index - 1;
    }

    @Override
    public void set(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(Object e) {
        throw new UnsupportedOperationException();
    }
}
