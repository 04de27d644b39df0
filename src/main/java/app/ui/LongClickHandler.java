/*
 * Pins or unpins an app entry on long press; both kinds make the same togglePin call on the stored
 * page. Returning true marks the long click as consumed.
 */
package app.ui;

import app.menu.AppEntry;

public final class LongClickHandler implements android.view.View.OnLongClickListener {
    @Override public final boolean onLongClick(android.view.View v) {
        switch (kind) {
      case 0:
        owner.togglePin(item); break;
      default:
        owner.togglePin(item); break;
    }
        return true;
    }
  public final int kind;
  public final AppsPage owner;
  public final AppEntry item;
  public LongClickHandler(AppsPage o, AppEntry it, int k) { this.owner = o; this.item = it; this.kind = k; }
}
