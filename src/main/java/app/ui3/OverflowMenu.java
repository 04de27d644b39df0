/*
 * Pop-up menu that builds one clickable text row per label and task and stacks the rows in a card
 * pinned to the top-end corner. A click on a row goes to a ClickHandler given the row, this menu,
 * the row's task and kind 11. The ActionRunner is stored, and getOnClose returns it. The card's
 * entrance is queued with post, so it starts only after construction.
 */
package app.ui3;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ClickHandler;
import app.calls.AssistUtils;
import app.calls.RowSlideInRunnable;
import app.util.DesignSettings;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import overlay.ActionRunner;

import java.util.ArrayList;
import java.util.Iterator;

/** Pop-up list of labelled actions. */
public final class OverflowMenu extends FrameLayout {

    public final ActionRunner listener;
    public final ThemeColors theme;

    /**
     * Each entry must be a Pair of a String label and a Task. Rows appear in list order. An empty
     * list gives an empty menu.
     */
    public OverflowMenu(Context context, ArrayList arrayList, ActionRunner actionRunner) {
        super(context);
        this.listener = actionRunner;
        this.theme = DesignSettings.getThemeColorsFor(context);
        LinearLayout linearLayout = AssistUtils.newVerticalLayout(context, 1);
        // Card look: themed surface fill and outline, 6 dp elevation, and a minimum width of 180
        // dp, so short labels do not make a narrow menu.
        linearLayout.setBackground(ThemedViews.createDefaultRoundedDrawable(context, this.theme.surface, 8, this.theme.outline, 16));
        linearLayout.setElevation(DesignSettings.dpToPixelsFloat(context, 6));
        linearLayout.setMinimumWidth(DesignSettings.dpToPixels(context, 180));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            String str = (String) pair.getFirst();
            // Both casts are unchecked: a pair whose first value is not a String, or whose second
            // value is not a Function0, fails here with ClassCastException.
            Function0<?> task = (Function0<?>) pair.getSecond();
            TextView createStyledText = TextStyles.createStyledText(context, str, TextStyle2.Body, this.theme.textColor);
            // The 48 dp minimum height gives each row a full touch target. Gravity 16 is
            // Gravity.CENTER_VERTICAL, which centres the label in that height.
            createStyledText.setMinHeight(DesignSettings.dpToPixels(context, 48));
            createStyledText.setGravity(16);
            createStyledText.setPaddingRelative(DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 8), DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 8));
            createStyledText.setBackground(ThemedViews.createRippleDrawable(0, ThemedViews.getOverlayColor(this.theme), 0, context, 0));
            createStyledText.setClickable(true);
            createStyledText.setFocusable(true);
            // The label doubles as the content description, so screen readers announce the same
            // text that is shown.
            createStyledText.setContentDescription(str);
            createStyledText.setFocusable(true);
            createStyledText.setAccessibilityDelegate(new app.ui3.AccessibilityDelegate());
            createStyledText.setOnClickListener(new ClickHandler(createStyledText, this, task, 11));
            linearLayout.addView(createStyledText);
        }
        // Wrap-content card with gravity 8388661, which is Gravity.TOP | Gravity.END, so it hugs
        // the top-end corner and follows right-to-left layouts.
        addView(linearLayout, new FrameLayout.LayoutParams(-2, -2, 8388661));
        setPaddingRelative(DesignSettings.dpToPixels(context, 8), DesignSettings.dpToPixels(context, 4), DesignSettings.dpToPixels(context, 8), DesignSettings.dpToPixels(context, 4));
        // Deferred with post, so the slide-in starts once the constructor has returned.
        post(new RowSlideInRunnable(linearLayout, 1));
    }

    /** Run when the menu closes after a pick: the owner's close action ({@link #listener}). */
    public final ActionRunner getOnClose() {
        return this.listener;
    }
}
