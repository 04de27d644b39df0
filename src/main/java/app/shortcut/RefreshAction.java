/*
 * Callback for a SetupView, chosen by kind: 1 clears the loading flag and rebuilds, and any other
 * value calls applySelection.
 */
package app.shortcut;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RefreshAction implements Function0<Unit> {
   public final SetupView owner;
   public final int kind;

   public RefreshAction(SetupView owner, int kind2) {
      this.kind = kind2;
      this.owner = owner;
   }

   @Override
   public final Unit invoke() {
      switch(this.kind) {
         case 0:
            this.owner.applySelection();
            break;
         case 1:
            SetupView view = this.owner;
            // The flag is cleared before rebuild, so rebuild runs with loading already false.
            view.loading = false;
            view.rebuild();
            break;
         default:
            this.owner.applySelection();
      }

      return Unit.INSTANCE;
   }
}
