/*
 * No-argument callback that calls refresh(true) on its RecordTypeScreen and returns Unit; every
 * kind value leads to that same call.
 */
package app.shortcut;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClickAction implements Function0 {
   public final RecordTypeScreen owner;
   public final int kind;

   public ClickAction(RecordTypeScreen owner, int kind2) {
      this.kind = kind2;
      this.owner = owner;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
         case 0:
            this.owner.refresh(true);
            break;
         default:
            this.owner.refresh(true);
      }

      return Unit.INSTANCE;
   }
}
