/*
 * Holds the list of entries removed by a disconnect. Equality, hash code and text are based on
 * that one list alone, so two results with equal lists are equal.
 */
package app.capture.model;

import java.util.ArrayList;

public final class DisconnectResult {
   public final ArrayList removed;

   public DisconnectResult(ArrayList removed) {
      this.removed = removed;
   }

   @Override
   public final boolean equals(Object other) {
      // The same instance is equal at once; otherwise only a DisconnectResult with an equal list
      // matches, and null fails the instanceof test.
      if (this != other) {
         if (other instanceof DisconnectResult) {
            DisconnectResult that = (DisconnectResult)other;
            if (this.removed.equals(that.removed)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      return this.removed.hashCode();
   }

   @Override
   public final String toString() {
      return "DisconnectResult(removed=" + this.removed + ")";
   }
}
