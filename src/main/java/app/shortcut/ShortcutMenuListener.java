/*
 * Handles a popup-menu click by using the item id as an index into the option list and asking the
 * repository to add a model shortcut for that option's key. It passes the option's label to the
 * callback only when the add returns true.
 */
package app.shortcut;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.settings2.OptionItem;
import app.settings2.ShortcutRepository;

import kotlin.jvm.functions.Function1;

import java.util.List;

public final class ShortcutMenuListener implements PopupMenu.OnMenuItemClickListener {
   public final List items;
   public final ShortcutRepository shortcuts;
   public final Function1 callback;

   public ShortcutMenuListener(List items, ShortcutRepository shortcuts, Function1 callback) {
      this.items = items;
      this.shortcuts = shortcuts;
      this.callback = callback;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      int itemId = item.getItemId();
      // getOrNull yields null for an id outside the list, whether negative or too large, so such
      // clicks change nothing.
      OptionItem option = (OptionItem)kotlin.collections.CollectionsKt.getOrNull(this.items, itemId);
      if (option != null) {
         String key = option.key;
         if (this.shortcuts.addModelShortcut(key)) {
            String label = option.label;
            this.callback.invoke(label);
         }
      }

      // The click counts as handled whether or not anything was added.
      return true;
   }
}
