/*
 * Runs a popup menu action. The clicked item's id indexes the list of pairs, the pair's second
 * element is invoked as a Function0, and the click is always reported as handled.
 */
package app.calls;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;

public final class PopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final int classId;
    public final ArrayList items;

    public PopupMenuClickListener(ArrayList arrayList, int i) {
        this.classId = i;
        this.items = arrayList;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        kotlin.Pair pair;
        switch (this.classId) {
            case 0:
                // Item ids must be 0-based positions in items. An id of 3 runs the fourth pair's
                // action, and an id out of range throws.
                pair = (kotlin.Pair) this.items.get(menuItem.getItemId());
                ((kotlin.jvm.functions.Function0) pair.getSecond()).invoke();
                break;
            default:
                pair = (kotlin.Pair) this.items.get(menuItem.getItemId());
                ((kotlin.jvm.functions.Function0) pair.getSecond()).invoke();
                break;
        }
        return true;
    }
}
