/*
 * On a long press, hands the navigator, the item, the page runner and the row's layout to
 * ActionItemViews.showItemActions.
 */
package app.action;

import android.view.View;
import android.widget.LinearLayout;

import app.activity2.TodayItem;
import app.ui.PageRunner;
import app.ui.Navigator;
import app.util.ActionItemViews;

public final class LongClickHandler implements View.OnLongClickListener {
    public final Navigator host;
    public final TodayItem settings;
    public final PageRunner picker;
    public final LinearLayout container;

    public LongClickHandler(Navigator navigator, TodayItem todayItem, PageRunner connectionStore, LinearLayout linearLayout) {
        this.host = navigator;
        this.settings = todayItem;
        this.picker = connectionStore;
        this.container = linearLayout;
    }

    @Override
    public final boolean onLongClick(View view) {
        ActionItemViews.showItemActions(this.host, this.settings, this.picker, this.container);
        // Returning true marks the long press as consumed, so Android doesn't also dispatch a
        // normal click for the same touch.
        return true;
    }
}
