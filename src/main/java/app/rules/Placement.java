package app.rules;

// An anchor with start and end positions.
public final class Placement {
  public final IdsAndNames anchor;
  public final int start;
  public final int end;

  /**
   * Positions are stored unchecked; start is not required to precede end.
   */
  public Placement(IdsAndNames anchor, int start, int end) {
    this.anchor = anchor;
    this.start = start;
    this.end = end;
  }
}
