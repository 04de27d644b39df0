/*
 * Horizontally scrolling tab strip that builds one TabItemView per label in items and places them
 * in a horizontal LinearLayout (row). The selected index is mutable shared state. setCurrent
 * changes it and asks the row and every tab to redraw. After construction, a posted ActionRunnable
 * of kind 12 is queued with this strip and the context. The onSelect handler is only stored here.
 */
package app.ui3;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.tasks2.ActionRunnable;
import app.util.DesignSettings;
import app.util.SectionHeader;
import common.ListUtils;
import overlay.StageTapHandler;

import java.util.ArrayList;

/** Pill-shaped segmented tab strip. */
public final class CategoryTabStrip extends HorizontalScrollView {

    public final StageTapHandler onSelect;
    public int selected;
    public final ArrayList items;
    public final ThemeColors theme;
    public final LinearLayout row;

    public CategoryTabStrip(Context context, ArrayList items, int selected, StageTapHandler stageTapHandler) {
        super(context);
        this.items = items;
        this.selected = selected;
        this.onSelect = stageTapHandler;
        ThemeColors themeColorsFor = DesignSettings.getThemeColorsFor(context);
        this.theme = themeColorsFor;
        LinearLayout linearLayout = new LinearLayout(context);
        this.row = linearLayout;
        setHorizontalScrollBarEnabled(false);
        // 2 is View.OVER_SCROLL_NEVER, so no over-scroll glow shows at either end of the strip.
        setOverScrollMode(2);
        setBackground(ThemedViews.createDefaultRoundedDrawable(context, themeColorsFor.surface, 6, themeColorsFor.outline, 16));
        ThemedViews.clipToRoundedOutline(this);
        // 0 is LinearLayout.HORIZONTAL, so the tabs sit side by side and the scroll view scrolls
        // them sideways.
        linearLayout.setOrientation(0);
        int index = 0;
        for (Object obj : items) {
            int next = index + 1;
            // The counter turns negative only if it wraps past Integer.MAX_VALUE. In that case
            // ListUtils.throwIndexOverflow is called, and the throw that follows stops the loop
            // even if the helper returns.
            if (index < 0) {
                ListUtils.throwIndexOverflow();
                throw null;
            }
            // Every item is cast to String, so a list holding anything else fails here with
            // ClassCastException. Each tab is as wide as its content (-2 is WRAP_CONTENT) and 48
            // dp tall.
            linearLayout.addView(new TabItemView(this, context, (String) obj, index), new LinearLayout.LayoutParams(-2, SectionHeader.dpToPx(context, 48)));
            index = next;
        }
        addView(linearLayout);
        // Posting defers this task until after the constructor returns, so it runs on the UI
        // thread with the row already filled and added.
        post(new ActionRunnable(this, 12, context));
    }

    /**
     * Only stores the index and invalidates the row and each child so they redraw. It does not
     * call onSelect and does not scroll.
     */
    public final void setCurrent(int current) {
        this.selected = current;
        LinearLayout linearLayout = this.row;
        linearLayout.invalidate();
        int childCount = linearLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            linearLayout.getChildAt(i).invalidate();
        }
    }

    /** The tab row and the selected index, under the names the scroll-into-view task reads. */
    public final LinearLayout getContainer() { return row; }

    public final int getSelectedIndex() { return selected; }
}
