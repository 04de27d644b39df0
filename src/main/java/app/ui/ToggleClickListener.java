/*
 * Handles a click in one of two ways chosen by kind. The constructor stores four untyped
 * references in order, and each branch casts them to its own types. Kind 0 shows or hides a
 * conversation view and keeps the page's fullTextShown set in step with it; any other kind opens
 * the tapped item.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.activity2.ActionKind;
import app.activity2.TodayItem;
import app.velmelor.QueueEntry;

import java.util.HashSet;

public final class ToggleClickListener implements View.OnClickListener {
    @Override public final void onClick(View v) {
        switch (kind) {
      case 0: {
        // open is read before the flip, so it describes the state being left. If the box was
        // visible, it is hidden, the label offers to show it, and the entry's key leaves
        // fullTextShown.
        final View box = (TextView) this.target;
        TextView toggle = (TextView) this.owner;
        LeadQueuePage p = (LeadQueuePage) this.host;
        QueueEntry entry = (QueueEntry) this.container;
        boolean open = box.getVisibility() == View.VISIBLE;
        box.setVisibility(open ? View.GONE : View.VISIBLE);
        toggle.setText(open ? "Show full conversation" : "Hide full conversation");
        HashSet shown = p.fullTextShown;
        if (open) {
          shown.remove(entry.getKey());
        } else {
          shown.add(entry.getKey());
        }
        break;
      }
      default: {
        TodayItem item = (TodayItem) this.target;
        Navigator page = (Navigator) this.owner;
        ItemActionHandler handler = (ItemActionHandler) this.host;
        LinearLayout row = (LinearLayout) this.container;
        // A positive activity id opens an ActivityPanel directly; zero or a negative id falls back
        // to the handler's OPEN action on the row.
        int activityId = item.getActivityId();
        if (activityId > 0) {
          page.openActivity(new ActivityPanel(activityId, 0, "", item.getPhone()));
        } else {
          handler.performAction(item, ActionKind.OPEN, row);
        }
        break;
      }
    }
    }
  public final int kind;// 0 toggle the full conversation, else open the item
  public final Object target, owner, host, container;
  /**
   * The arguments must match the casts of the chosen kind, or onClick throws ClassCastException.
   */
  public ToggleClickListener(Object a, Object b, Object c, Object d, int k) {
    this.target = a; this.owner = b; this.host = c; this.container = d; this.kind = k;
  }
}
