package app.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base of the read-only lists and sets in this package (the code names it FailureKind): every
 * mutator throws UnsupportedOperationException; subclasses supply size and iterator.
 */
public abstract class FailureKind extends AbstractCollection {

    /** Copies the elements into dest from index 0 and returns how many were copied. */
    public int copyInto(Object[] dest) {
        int count = 0;
        for (Iterator it = iterator(); it.hasNext(); count++) {
            dest[count] = it.next();
        }
        return count;
    }

    /** The array that holds the elements, when there is one; null otherwise. */
    public Object[] internalArray() {
        return null;
    }

    /** Index in internalArray() of the first element. */
    public int baseSize() {
        throw new UnsupportedOperationException();
    }

    /** Index in internalArray() just past the last element. */
    public int totalSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean add(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }
}
