package app.rules;

import java.util.Map;

public final class ProbeResult {
  public final UndoCandidate code;
  public final String text;
  /**
   * Held as Object even though the constructor takes a Map, so readers must cast.
   */
  public final Object display;

  public ProbeResult(UndoCandidate code, String text, Map display) {
    this.code = code;
    this.text = text;
    this.display = display;
  }

  /** The names UndoService reads: the candidate, its write_date at save time, the watched values. */
  public UndoCandidate getSnapshot() {
    return code;
  }

  public String getWriteDate() {
    return text;
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getDetails() {
    return (Map<String, String>) display;
  }
}
