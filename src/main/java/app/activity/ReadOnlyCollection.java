package app.activity;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base of the read-only lists and sets in this package. Every mutator throws
 * UnsupportedOperationException; subclasses supply size and iterator.
 */
public abstract class ReadOnlyCollection extends AbstractCollection {

  /** Copies the elements into dest from index 0 and returns how many were copied. */
  public int copyInto(Object[] dest) {
    int c = 0;
    for (Iterator it = iterator(); it.hasNext(); c++) {
      dest[c] = it.next();
    }
    return c;
  }

  /** The array that holds the elements, when there is one; null otherwise. */
  public Object[] backingArray() {
    return null;
  }

  /** Index in backingArray() of the first element. */
  public int arrayStart() {
    throw new UnsupportedOperationException();
  }

  /** Index in backingArray() just past the last element. */
  public int arrayEnd() {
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
