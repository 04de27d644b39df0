/*
 * Pairs a field name with the list of items resolved for it, with equality and hashing based on
 * both.
 */
package app.rules;

import java.util.ArrayList;

// A field name with its resolved items.
public final class ResolvedTags {
  public final String field;
  public final ArrayList items;

  public ResolvedTags(String field, ArrayList items) {
    this.field = field;
    this.items = items;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ResolvedTags))
      return false;
    final ResolvedTags other = (ResolvedTags) o;
    if (!this.field.equals(other.field))
      return false;
    if (!this.items.equals(other.items))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Computes 31 times the field's hash plus the items' hash; field must be non-null, and items
    // compare as lists, so their order matters.
    return 31 * field.hashCode() + items.hashCode();
  }

  @Override
  public String toString() {
    return "ResolvedTags(field=" + field +
        ", items=" + items + ")";
  }
}
