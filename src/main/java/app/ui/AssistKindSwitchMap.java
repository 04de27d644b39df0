/*
 * Builds a table indexed by AssistKind ordinal that gives six constants the case numbers 1 to 6,
 * while the slot of any other constant stays 0. Each store is guarded, so a constant missing at
 * run time is skipped instead of failing class initialization.
 */
package app.ui;

import com.synoria.capture.assist.AssistKind;

// Case numbers for switches over AssistKind.
public abstract class AssistKindSwitchMap {

  public static final int[] $SwitchMap$com$synoria$capture$assist$AssistKind;

  static {
    int[] cases = new int[AssistKind.values().length];
    try {
      cases[AssistKind.NOT_READY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      cases[AssistKind.TIMEOUT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      cases[AssistKind.OWN_APP.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      cases[AssistKind.PROTECTED.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      cases[AssistKind.TEXT.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      cases[AssistKind.OCR_FALLBACK.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$synoria$capture$assist$AssistKind = cases;
  }
}
