/*
 * Walks an ImmutableList in both directions with one cursor that sits between elements: next reads
 * at the cursor and then advances, while previous steps back and then reads. The size is taken
 * once at construction, and set and add always throw.
 */
package app.activity;

import app.util.IndexChecks;
import app.util.IteratorBase;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list iterator over an {@link ImmutableList}.
 */
public final class ImmutableListIterator extends IteratorBase implements ListIterator {

  /**
   * Size captured at construction; hasNext compares against this value rather than calling size()
   * again.
   */
  public final int size;

  /**
   * Cursor between elements: 0 is before the first element and size is after the last.
   */
  public int index;

  public final ImmutableList list;

  public ImmutableListIterator(ImmutableList list, int startIndex) {
    super(1);
    int size = list.size();
    if (startIndex < 0 || startIndex > size) {
      throw new IndexOutOfBoundsException(IndexChecks.positionIndexMessage(startIndex, size, "index"));
    }
    this.size = size;
    this.index = startIndex;
    this.list = list;
  }

  public final Object getElement(int index) {
    return list.get(index);
  }

  @Override
  public final boolean hasNext() {
    return index < size;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Post-increment: with index 2 it returns element 2 and leaves the cursor at 3.
    return getElement(index++);
  }

  @Override
  public final int nextIndex() {
    return index;
  }

  @Override
  public final boolean hasPrevious() {
    return index > 0;
  }

  @Override
  public final Object previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    // Pre-decrement mirrors next: from 3 it reads element 2 and leaves the cursor at 2, so a
    // following next() returns the same element.
    return getElement(--index);
  }

  @Override
  public final int previousIndex() {
    return index - 1;
  }

  @Override
  public final void set(Object e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void add(Object e) {
    throw new UnsupportedOperationException();
  }
}
