/*
 * Immutable pair of a customer count and a fact count with value equality, so two summaries with
 * the same counts compare equal and hash alike.
 */
package app.rules;

// Customer and fact counts.
public final class CountSummary {
  public final int customers;
  public final int facts;

  public CountSummary(int customers, int facts) {
    this.customers = customers;
    this.facts = facts;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof CountSummary))
      return false;
    final CountSummary other = (CountSummary) o;
    if (this.customers != other.customers)
      return false;
    if (this.facts != other.facts)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the counts as customers*31 + facts; for example, 2 customers and 5 facts hash to
    // 67.
    int h = Integer.hashCode(customers) * 31;
    return Integer.hashCode(facts) + h;
  }

  @Override
  public String toString() {
    return "Summary(customers=" + customers +
        ", facts=" + facts + ")";
  }
}
