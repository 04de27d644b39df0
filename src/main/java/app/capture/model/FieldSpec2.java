package app.capture.model;

import kotlin.jvm.functions.Function1;

public final class FieldSpec2 {
   public final String label;
   public final Function1 action;
   public final boolean readOnly;

   /**
    * Only bit 8 of defaultsMask is read; readOnly is true exactly when that bit is clear.
    */
   public FieldSpec2(String label, Function1 action, int defaultsMask) {
      // bit 8 set means the flag was left at its default
      boolean readOnly = (defaultsMask & 8) == 0;

      this.label = label;
      this.action = action;
      this.readOnly = readOnly;
   }
}
