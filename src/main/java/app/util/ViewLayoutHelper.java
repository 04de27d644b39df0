/*
 * Appends a chip to a layout at full width and content height, with a top margin.
 */
package app.util;

import android.content.Context;
import android.widget.LinearLayout;

import app.calls.AssistUtils;
import app.media.UiHelpers;
import app.ui3.ChipButton;
import app.ui3.ToneLayout;

public abstract class ViewLayoutHelper {
   public static final void addViewWithMargin(ToneLayout container, Context ctx, ChipButton view) {
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
      // The margin starts from 8, goes through toFloat and dpToPx, and is truncated to whole
      // pixels.
      layoutParams.topMargin = (int)UiHelpers.dpToPx(ctx, 1, AssistUtils.toFloat(8, ctx, "ctx"));
      container.addView(view, layoutParams);
   }
}
