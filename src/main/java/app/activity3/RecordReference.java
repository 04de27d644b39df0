package app.activity3;

public final class RecordReference {
  public final SyncErrorKind kind;
  
  public final String key;
  
  /**
   * Pairs a SyncErrorKind with a key; neither is checked for null.
   */
  public RecordReference(SyncErrorKind kind, String key) {
    this.kind = kind;
    this.key = key;
  }

  /** The line that says it (the key), as the sync screen reads it. */
  public String getSummary() {
    return key;
  }

  /** The sync state ([kind]) as the meeting form compares it. */
  public SyncErrorKind getState() {
    return kind;
  }
}
