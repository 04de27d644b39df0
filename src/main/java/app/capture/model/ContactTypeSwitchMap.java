/*
 * Builds once, at class load, an int table with one slot per ContactType value, putting case
 * numbers 1, 2 and 3 at indexes 1, 0 and 2. A NoSuchFieldError while reading the constant is
 * caught and leaves that slot at zero.
 */
package app.capture.model;

import app.assist.state.ContactType;

public abstract class ContactTypeSwitchMap {
   public static final int[] $SwitchMap$app$capture$model$ContactType;

   static {
      int[] map = new int[ContactType.values().length];
      try {
         ContactType type = ContactType.EMAIL;
         map[1] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         ContactType type = ContactType.EMAIL;
         map[0] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         ContactType type = ContactType.EMAIL;
         map[2] = 3;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$app$capture$model$ContactType = map;
   }
}
