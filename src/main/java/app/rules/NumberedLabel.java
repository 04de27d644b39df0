package app.rules;

// An index paired with a text label.
public final class NumberedLabel {
  public final int index;
  public final String text;

  /**
   * Stores both values as given; nothing checks the index or the text.
   */
  public NumberedLabel(int index, String text) {
    this.index = index;
    this.text = text;
  }
}
