/*
 * Runs one menu choice for a ShortcutScreen, picked by kind. Kinds 0 and 1 open a FieldSearchPage
 * or a QuickCardEditor for the screen's shortcutId. Kind 2 applies a ShortcutActions edit with
 * code 1 and shows a message, and kind 3 applies code 0, shows a message and goes back. Any other
 * value applies code 4 and goes back.
 */
package app.shortcut;

import app.ui.Navigator;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShortcutMenuAction implements Function0 {
   public final ShortcutScreen owner;
   public final int kind;

   public ShortcutMenuAction(ShortcutScreen owner, int kind2) {
      this.kind = kind2;
      this.owner = owner;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
         case 0: {
            ShortcutScreen screen = this.owner;
            screen.getHost().navigateTo(new FieldSearchPage(screen.shortcutId));
            break;
         }
         case 1: {
            ShortcutScreen screen = this.owner;
            Navigator host = screen.getHost();
            String id = screen.shortcutId;
            host.navigateTo(new QuickCardEditor(id));
            break;
         }
         case 2: {
            ShortcutScreen screen = this.owner;
            screen.applyEdit(new ShortcutActions(screen, 1));
            screen.showMessage("It is now first");
            break;
         }
         case 3: {
            ShortcutScreen screen = this.owner;
            // The edit and message run before back(), so both act on this screen before navigation
            // leaves it.
            screen.applyEdit(new ShortcutActions(screen, 0));
            screen.showMessage("Copy added below");
            screen.getHost().back();
            break;
         }
         default: {
            ShortcutScreen screen = this.owner;
            screen.applyEdit(new ShortcutActions(screen, 4));
            screen.getHost().back();
         }
      }

      return Unit.INSTANCE;
   }
}
