/*
 * Gives read-only sets Set-style equality and hashing. Two sets are equal when they are the same
 * size and this set contains all of the other's elements. The hash is the sum of element hashes,
 * with null counting as zero.
 */
package app.activity;

import java.util.Iterator;
import java.util.Set;

/**
 * A read-only {@link Set}.
 */
public abstract class ImmutableSet extends ReadOnlyCollection implements Set {
  public transient ImmutableList asList;

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (object instanceof Set) {
      Set<?> that = (Set<?>) object;
      try {
        return this.size() == that.size() && this.containsAll(that);
      } catch (NullPointerException | ClassCastException ignored) {
        return false;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int hashCode = 0;
    for (Iterator<Object> it = iterator(); it.hasNext(); ) {
      Object el = it.next();
      hashCode += el == null ? 0 : el.hashCode();
    }
    return hashCode;
  }
}
