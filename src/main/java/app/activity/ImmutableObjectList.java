package app.activity;

import app.util.IndexChecks;
import java.util.Objects;

public final class ImmutableObjectList extends ImmutableList {

  /**
   * Shared empty list backed by a zero-length array, so copyInto copies nothing.
   */
  public static final ImmutableObjectList EMPTY = new ImmutableObjectList(new Object[0], 0);

  public final transient int length;

  public final transient Object[] elements;

  /**
   * Construct an ImmutableList from a prepopulated array. This constructor does no checking for
   * null elements, index range, or copying of the array.
   *
   * @param elements the first {@code length} indices contain elements
   * @param length the length of the new ImmutableList
   */
  public ImmutableObjectList(Object[] elements, int length) {
    this.elements = elements;
    this.length = length;
  }

  @Override
  public final Object get(int i) {
    // Bounds come from length, not elements.length, so array slots past length stay unreachable.
    IndexChecks.checkIndex(i, length);
    Object e = elements[i];
    // A null slot inside the range throws NullPointerException instead of being returned.
    return Objects.requireNonNull(e);
  }

  @Override
  public final Object[] backingArray() {
    return elements;
  }

  @Override
  public final int arrayStart() {
    return 0;
  }

  @Override
  public final int copyInto(Object[] dst) {
    System.arraycopy(elements, 0, dst, 0, length);
    // Returns the number copied, offset 0 plus length; dst must have at least length slots.
    return 0 + length;
  }

  @Override
  public final int size() {
    return length;
  }

  @Override
  public final int arrayEnd() {
    return length;
  }
}
