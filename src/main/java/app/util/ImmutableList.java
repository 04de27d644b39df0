/*
 * Read-only random-access List base whose subclasses supply size and get. Search, equality,
 * hashing, copying and iteration are all built from those two calls. The index-based add, addAll,
 * remove and set throw UnsupportedOperationException. Iteration uses IntentResult cursors, and
 * every empty list shares the EMPTY cursor. subList returns this, ApiClient.EMPTY_LIST or a
 * SubListView onto the same elements.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends FailureKind implements List, RandomAccess {
    /**
     * Cursor at position 0 over the shared empty list, returned by listIterator for any empty
     * list.
     */
    public static final IntentResult EMPTY = new IntentResult(ApiClient.EMPTY_LIST, 0);

    @Override
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int copyInto(Object[] objArr) {
        int size = size();
        for (int i = 0; i < size; i++) {
            objArr[i] = get(i);
        }
        return size;
    }

    @Override
    public final boolean contains(Object obj) {
        // Goes through indexOf, so contains(null) is always false.
        return indexOf(obj) >= 0;
    }

    @Override // java.util.Collection, java.util.List
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof List) {
            List list = (List) obj;
            int size = size();
            if (size == list.size()) {
                // Random-access lists are compared index by index, and any other list is walked
                // with two iterators in step.
                if (list instanceof RandomAccess) {
                    for (int i = 0; i < size; i++) {
                        Object obj2 = get(i);
                        Object obj3 = list.get(i);
                        // Elements match when they are the same reference or when the element from
                        // this list equals the other one.
                        if (obj2 != obj3 && (obj2 == null || !obj2.equals(obj3))) {
                            return false;
                        }
                    }
                    return true;
                }
                IntentResult listIterator = listIterator(0);
                Iterator it = list.iterator();
                Object next;
                Object next2;
                // Returns true when both iterators run out together and false at the first
                // differing pair.
                do {
                    if (!listIterator.hasNext()) {
                        return !it.hasNext();
                    }
                    if (!it.hasNext()) {
                        return false;
                    }
                    next = listIterator.next();
                    next2 = it.next();
                } while (next == next2 || next != null && next.equals(next2));
            }
        }
        return false;
    }

    @Override // java.util.Collection, java.util.List
    public final int hashCode() {
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            // Uses the List hash formula. For example, elements a and b give (31 + hash(a)) * 31 +
            // hash(b).
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override
    public ImmutableList subList(int i, int i2) {
        // For size 5, subList(0,5) returns this, subList(2,2) returns the empty list, and
        // subList(1,4) returns a view with offset 1 and length 3.
        Preconditions2.checkRangeIndex(i, i2, size());
        int i3 = i2 - i;
        if (i3 != size()) {
            return i3 == 0 ? ApiClient.EMPTY_LIST : new SubListView(this, i, i3);
        }
        return this;
    }

    @Override
    public final int indexOf(Object obj) {
        // Null is never found, matching contains.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final IntentResult listIterator(int i) {
        // Position may equal size, which puts the cursor at the end.
        Preconditions2.checkPositionIndex(i, size());
        if (isEmpty()) {
            return EMPTY;
        }
        return new IntentResult(this, i);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        // Scans from the last index down, so the highest matching index wins.
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    public static ApiClient of(Object[] objArr, int i) {
        // A count of 0 gives the shared empty list, so every empty result is the same object.
        return i == 0 ? ApiClient.EMPTY_LIST : new ApiClient(objArr, i);
    }
}
