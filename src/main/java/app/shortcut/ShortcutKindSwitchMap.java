/*
 * Builds once, at class load, an int table with one slot per RecordType value, putting case number
 * 1 at index 0. A NoSuchFieldError while reading RecordType.Companion is caught and leaves that
 * slot at zero.
 */
package app.shortcut;

import app.shortcut2.RecordType;
import app.shortcut2.RecordTypeCompanion;

public abstract class ShortcutKindSwitchMap {
   public static final int[] $SwitchMap$app$shortcut2$RecordType;

   static {
      int[] map = new int[RecordType.values().length];
      try {
         RecordTypeCompanion companion = RecordType.Companion;
         map[0] = 1;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$app$shortcut2$RecordType = map;
   }
}
