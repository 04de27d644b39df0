package app.ui;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Holds the chips of a strip, their scroll and container views, and the
 * selected index.
 */
public final class ChipStrip {
    public final ArrayList chips;
    public final HorizontalScrollView scroll;
    public final LinearLayout container;
    /**
     * Starts at 0, the first entry of chips, until changed.
     */
    public int selectedIndex;

    public ChipStrip(ArrayList chips, HorizontalScrollView scroll, LinearLayout container) {
        this.chips = chips;
        this.scroll = scroll;
        this.container = container;
    }
}
