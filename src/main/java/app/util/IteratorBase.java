package app.util;

import java.util.Iterator;

/** Base of the read-only iterators over the immutable collections: remove() is refused. */
public abstract class IteratorBase implements Iterator {

  /** Which collection built it (ImmutableListIterator passes 1). */
  public final int kind;

  public IteratorBase(int kind) {
    this.kind = kind;
  }

  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }
}
