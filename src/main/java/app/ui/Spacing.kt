package app.ui

import android.content.Context
import android.view.View
import app.util.DesignSettings

/** Dp sizes and top margins as the duplicate warning (DuplicateCheckPanel) spells them. */
object Spacing {
    /** [dp] in pixels for [ctx]. */
    fun px(ctx: Context, dp: Int): Int = DesignSettings.dpToPixels(ctx, dp)

    /** Sets [view]'s top margin to [topDp]. */
    fun margins(view: View, ctx: Context, topDp: Int) = ViewFactory.setMargins(view, ctx, topDp)
}
