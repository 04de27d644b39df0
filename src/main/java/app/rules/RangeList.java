package app.rules;

import app.activity.MathUtils;
import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class RangeList {
  public final ArrayList items;

  public RangeList(int capacity) {
    this.items = new ArrayList<>(capacity);
  }

  // Appends the elements of an array, collection, iterable or iterator; null is ignored.
  public void addSpread(final Object src) {
    if (src == null)
      return;
    if (src instanceof Object[]) {
      final Object[] a = (Object[]) src;
      if (a.length <= 0)
        return;
      // Grows the list once up front so that a large array does not trigger repeated resizing.
      this.items.ensureCapacity(this.items.size() + a.length);
      Collections.addAll(this.items, a);
      return;
    }
    if (src instanceof Collection) {
      this.items.addAll((Collection) src);
      return;
    }
    if (src instanceof Iterable) {
      for (final Object o : (Iterable<?>) src)
        this.items.add(o);
      return;
    }
    if (src instanceof Iterator) {
      final Iterator it = (Iterator<?>) src;
      while (it.hasNext())
        this.items.add(it.next());
      return;
    }
    // Any other non-null type, including a single element, throws instead of being added.
    throw new UnsupportedOperationException("Don't know how to spread " + src.getClass());
  }

  // Adds the range built from a and b if no stored range overlaps it.
  public boolean addIfFree(int a, int b) {
    if (!isFree(a, b)) {

      return false;
    }
    // The check and the add are separate steps, so only ranges that were free at the check get
    // stored.
    items.add(MathUtils.rangeOf(a, b));
    return true;
  }

  // True if no stored range overlaps the span from a to b.
  public boolean isFree(final int a, final int b) {
    if (this.items != null && this.items.isEmpty())
      return true;
    for (final Object o : this.items) {
      final IntRange t = (IntRange) o;
      // A stored range counts as inclusive of last, and the span excludes b. For a stored 5..9,
      // span 10..12 and span 2..5 are free, but span 9..12 overlaps.
      if (a < t.getLast() + 1 && b > t.getFirst())
        return false;
    }
    return true;
  }

  public RangeList(ArrayList items, List list) {
    // Keeps the given list itself, so changes made to it outside show up here.
    this.items = items;
  }

  public RangeList() {
    this.items = new ArrayList<>();
  }
}
