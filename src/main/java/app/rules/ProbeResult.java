package app.rules;

import java.util.Map;

public final class ProbeResult {
  public final ProbeCode code;
  public final String text;
  /**
   * Held as Object even though the constructor takes a Map, so readers must cast.
   */
  public final Object display;

  public ProbeResult(ProbeCode code, String text, Map display) {
    this.code = code;
    this.text = text;
    this.display = display;
  }
}
