package app.rules;

public final class SourceRef {
  public final String key;
  public final String label;
  public final SmartRule source;

  // The model argument is accepted but not stored.
  public SourceRef(String key, String label, String model, SmartRule source) {
    // All three are kept as passed; none is checked for null.
    this.key = key;
    this.label = label;
    this.source = source;
  }
}
