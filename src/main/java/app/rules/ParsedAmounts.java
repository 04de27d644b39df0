/*
 * Result of parsing amounts from a text: the Amount list plus an ambiguity flag, with value
 * equality over both.
 */
package app.rules;

import java.util.ArrayList;
import java.util.List;

// Amounts parsed from a text, and whether the parse was ambiguous.
public final class ParsedAmounts {
  public final ArrayList<Amount> amounts;
  public final boolean ambiguous;

  public ParsedAmounts(ArrayList<Amount> amounts, boolean ambiguous) {
    this.amounts = amounts;
    this.ambiguous = ambiguous;
  }

  /**
   * Returns the held ArrayList itself, so changes made through it alter this result and its hash
   * code.
   */
  public final List<Amount> getAmounts() {
    return amounts;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ParsedAmounts))
      return false;
    final ParsedAmounts other = (ParsedAmounts) o;
    return this.amounts.equals(other.amounts) && this.ambiguous == other.ambiguous;
  }

  @Override
  public final int hashCode() {
    // Computed as amounts.hashCode()*31 plus the flag's hash, which is 1231 for true and 1237 for
    // false.
    int h = amounts.hashCode() * 31;
    return Boolean.hashCode(ambiguous) + h;
  }

  @Override
  public final String toString() {
    return "Parsed(amounts=" + amounts +
        ", ambiguous=" + ambiguous + ")";
  }
}
