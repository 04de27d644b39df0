/*
 * Layout helpers for horizontally scrolling rows. One wraps a LinearLayout in a plain scroll
 * container, and the other gives a row the standard padding and a minimum touch height.
 */
package app.util

import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

object ScrollLayouts {
    fun wrapHorizontalScroll(ctx: Context, layout: LinearLayout): HorizontalScrollView {
        return HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // With clipToPadding off, the child can draw into the scroll view's padding area.
            clipToPadding = false
            addView(layout)
        }
    }
    fun applyPadding(layout: LinearLayout) {
        val ctx = layout.context
        layout.setPaddingRelative(
            ctx.dp(16),
            ctx.dp(10),
            ctx.dp(16),
            ctx.dp(10)
        )
        layout.minimumHeight = ctx.dp(48)
    }

    /** The default row padding and touch height; the same as [applyPadding]. */
    fun applyDefaults(layout: LinearLayout) = applyPadding(layout)
}
