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

  /** The winning value's count ([start]), as the learning offers weigh it. */
  public int getTop() { return start; }

  /** The saves of the field in its scope ([end]). */
  public int getCount() { return end; }

  /** The winning value ([anchor]). */
  public IdsAndNames getValue() { return anchor; }
}
