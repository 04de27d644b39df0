/*
 * Presents a window of length elements, starting at offset, over a parent ImmutableList. Each
 * index is shifted by offset before the call is delegated to the parent.
 */
package app.activity;

import app.util.IndexChecks;

/**
 * A definitely-immutable view of a range in an {@code ImmutableList}.
 */
public final class ImmutableSubList extends ImmutableList {
  public final transient int offset;
  public final transient int length;
  public final ImmutableList parent;

  public ImmutableSubList(ImmutableList parent, int offset, int length) {
    this.parent = parent;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public final int arrayStart() {
    // Adds the parent's own start so nested views point into the same backing array; offset 2 over
    // a parent starting at 5 begins at 7.
    return offset + parent.arrayStart();
  }

  @Override
  public final int arrayEnd() {
    return offset + length + parent.arrayStart();
  }

  @Override
  public final ImmutableList subList(int fromIndex, int toIndex) {
    IndexChecks.checkPositionIndexes(fromIndex, toIndex, length);
    // Builds the new range on the parent rather than on this view: subList(1, 3) of a view at
    // offset 4 becomes parent.subList(5, 7).
    return parent.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final Object[] backingArray() {
    return parent.backingArray();
  }

  @Override
  public final Object get(int index) {
    // Checks against length, not the parent's size, so an index past the window throws even when
    // the parent has that element.
    IndexChecks.checkElementIndex(index, length);
    return parent.get(index + offset);
  }

  @Override
  public final int size() {
    return length;
  }
}
