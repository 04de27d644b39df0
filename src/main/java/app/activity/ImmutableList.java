/*
 * Provides shared read-only List behaviour for subclasses that supply size and get. Lookups,
 * iteration, equality, hashing and copying are all built on those two calls, and every mutating
 * List method declared here throws UnsupportedOperationException. listIterator hands out
 * ImmutableListIterator cursors. subList returns this list, the shared empty list or an
 * ImmutableSubList window over it.
 */
package app.activity;

import app.util.IndexChecks;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ReadOnlyCollection implements List, RandomAccess {

  /**
   * Cursor returned for every empty list, so no iterator is allocated when there is nothing to
   * walk; it never moves, because an empty list has neither a next nor a previous element.
   */
  public static final ImmutableListIterator EMPTY_ITERATOR =
      new ImmutableListIterator(ImmutableObjectList.EMPTY, 0);

  @Override
  public final ListIterator listIterator() {
    return listIterator(0);
  }

  @Override
  public final ImmutableListIterator listIterator(int index) {
    int size = size();
    // Position check, so size itself is allowed as a start after the last element; a list of size
    // 3 accepts 0 through 3.
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(IndexChecks.positionIndexMessage(index, size, "index"));
    }
    // Runs after the bounds test, so index 1 on an empty list still throws instead of getting the
    // shared empty cursor.
    if (isEmpty()) {
      return EMPTY_ITERATOR;
    }
    return new ImmutableListIterator(this, index);
  }

  @Override
  public final boolean contains(Object target) {
    return indexOf(target) >= 0;
  }

  @Override
  public final void add(int index, Object element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(int index, Collection el) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ImmutableList subList(int fromIndex, int toIndex) {
    IndexChecks.checkPositionIndexes(fromIndex, toIndex, size());
    int length = toIndex - fromIndex;
    // Only the full range 0 to size reaches here, and it returns this list instead of a view.
    if (length == size()) {
      return this;
    }
    if (length == 0) {
      return ImmutableObjectList.EMPTY;
    }
    // For example, subList(2, 5) on a list of 10 gives a view with offset 2 and length 3.
    return new ImmutableSubList(this, fromIndex, length);
  }

  @Override
  public final boolean equals(Object other) {
    if (other != this) {
      if (other instanceof List) {
        List list = (List) other;
        int size = size();
        if (size == list.size()) {
          // Random-access lists are compared index by index; other lists are walked with two
          // iterators until one runs out or an element differs.
          if (list instanceof RandomAccess) {
            for (int c = 0; c < size; c++) {
              Object mine = get(c);
              Object theirs = list.get(c);
              // Two nulls or the same reference match; otherwise equals is called on this list's
              // element.
              if (mine != theirs && (mine == null || !mine.equals(theirs))) {
                return false;
              }
            }
            return true;
          }
          ImmutableListIterator ownIterator = listIterator(0);
          Iterator otherIterator = list.iterator();
          Object mine;
          Object theirs;
          do {
            if (!ownIterator.hasNext()) {
              return !otherIterator.hasNext();
            }
            if (!otherIterator.hasNext()) {
              return false;
            }
            mine = ownIterator.next();
            theirs = otherIterator.next();
          } while (mine == theirs || mine != null && mine.equals(theirs));
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // Rolling 31-based hash; elements with hashes 2 and 5 give 31*(31*1+2)+5 = 1028.
    int i = 1;
    int size = size();
    for (int c = 0; c < size; c++) {
      i = 31 * i + get(c).hashCode();
    }
    return i;
  }

  @Override
  public int copyInto(Object[] dest) {
    int size = size();
    for (int c = 0; c < size; c++) {
      dest[c] = get(c);
    }
    return size;
  }

  @Override
  public final int indexOf(Object target) {
    // A null target is never found, so contains(null) is always false.
    if (target == null) {
      return -1;
    }
    int size = size();
    for (int c = 0; c < size; c++) {
      if (target.equals(get(c))) {
        return c;
      }
    }
    return -1;
  }

  @Override
  public final int lastIndexOf(Object target) {
    if (target == null) {
      return -1;
    }
    // Scans from the end so the highest matching index is the one returned.
    int c = size() - 1;
    for (; c >= 0; c--) {
      if (target.equals(get(c))) {
        return c;
      }
    }
    return -1;
  }

  @Override
  public final Iterator iterator() {
    return listIterator();
  }

  @Override
  public final Object remove(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Object set(int index, Object element) {
    throw new UnsupportedOperationException();
  }
}
