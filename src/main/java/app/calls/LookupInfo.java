/*
 * Holds a label, a detail text and an untyped entry list, all set at construction.
 */
package app.calls;

import java.util.List;

public final class LookupInfo {
  public final String label,detail;
  public final List entries;
  public LookupInfo(String label,String detail,List entries){
    super();
    this.label=label;
    this.detail=detail;
    this.entries=entries;
  }
}
