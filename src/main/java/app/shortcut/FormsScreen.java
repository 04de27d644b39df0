/*
 * render rebuilds the body from scratch. It reads every session shortcut and keeps those whose
 * kind is NEW_RECORD. It then shows either an empty-state block or one group with a row per kept
 * shortcut. Each row carries the shortcut's label, a field-count or fallback summary, its icon and
 * colour, and a TaskRunner built from this screen and the entry.
 */
package app.shortcut;

import android.content.Context;

import app.media.UiHelpers;
import app.shortcut2.RecordType;
import app.shortcut2.ResolvedShortcut;
import app.shortcut2.Shortcut;
import app.settings2.CaptureHub;
import app.ui.BlockLayout;
import app.ui3.AccentColor;
import app.ui3.RowGroupView;
import app.ui3.SettingsRow;
import app.ui3.StateFlag;
import app.ui3.TaskRunner;
import app.ui3.ThemedViews;
import app.util.IconResolver;

import com.synoria.capture.R;

import java.util.ArrayList;
import java.util.List;

public final class FormsScreen extends BaseScreen {
   @Override
   public final void render() {
      // Clearing first keeps repeated renders from stacking a second copy of the rows.
      this.getBody().removeAllViews();
      List shortcuts = CaptureHub.INSTANCE.getSession().getAllShortcuts(false);
      ArrayList recordShortcuts = new ArrayList();
      int size = shortcuts.size();
      int index = 0;

      // A plain index loop; the filter keeps the session's order, which becomes the row order.
      while(index < size) {
         Object item = shortcuts.get(index);
         index++;
         if (((ResolvedShortcut)item).getShortcut().getKind() == RecordType.NEW_RECORD) {
            recordShortcuts.add(item);
         }
      }

      // With no NEW_RECORD shortcut only the empty-state block is shown, and no group is created.
      if (recordShortcuts.isEmpty()) {
         this.getBody()
            .addView(
               new BlockLayout(
                  this.getHostContext(), R.drawable.ic_plus, "No record shortcuts", "Add a shortcut first, then choose the fields of its form here.", null, null
               ),
               ThemedViews.createLayoutParams(0, 0, 7)
            );
      } else {
         RowGroupView group = new RowGroupView(
            8, this.getHostContext(), null, "Choose which fields each quick card shows, and what it fills in by itself."
         );
         int count = recordShortcuts.size();
         int position = 0;

         while(position < count) {
            ResolvedShortcut entry = (ResolvedShortcut)recordShortcuts.get(position);
            position++;
            Context context = this.getHostContext();
            String label = entry.getLabel();
            Shortcut shortcut = entry.getShortcut();
            List pinned = shortcut.getPinned();
            String summary;
            // A null pinned list, or a null result from joinIntText, gives the fallback summary.
            // An empty non-null list still goes to joinIntText with 0, and three pinned fields go
            // in as 3.
            if (pinned == null || (summary = UiHelpers.joinIntText(pinned.size(), " fields chosen")) == null) {
               summary = "Odoo's own quick card";
            }

            // Icon and colour are looked up by their stored names; the icon is an Integer and is
            // passed on even if null.
            Integer icon = IconResolver.iconResourceByName(shortcut.getIcon());
            AccentColor hue = IconResolver.hueByName(shortcut.getColour());
            StateFlag flag = StateFlag.INACTIVE;
            // Each row gets its own TaskRunner holding this screen and that row's entry.
            TaskRunner onClick = new TaskRunner(this, 29, entry);
            group.addRow(
               new SettingsRow(
                  context,
                  label,
                  summary,
                  null,
                  icon,
                  hue,
                  flag,
                  false,
                  false,
                  false,
                  false,
                  onClick
               )
            );
         }

         // The group is attached once, after all rows are added; both branches use the same layout
         // parameters.
         this.getBody().addView(group, ThemedViews.createLayoutParams(0, 0, 7));
      }
   }

   @Override
   public final String getTitle() {
      return "Forms";
   }
}
