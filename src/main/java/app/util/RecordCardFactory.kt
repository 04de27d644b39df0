package app.util

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.ui3.ThemedViews

/** The rounded cards that record rows are laid out in. */
object RecordCardFactory {
    /** A card filled with [bg] and the padded column inside it that takes the content. */
    @JvmStatic fun createCardViews(ctx: Context, bg: Int): Pair<LinearLayout, LinearLayout> {
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ThemedViews.createDefaultRoundedDrawable(ctx, bg, 12)
        }
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = DesignSettings.dpToPixels(ctx, 12)
            setPadding(pad, DesignSettings.dpToPixels(ctx, 10), pad, DesignSettings.dpToPixels(ctx, 10))
        }
        card.addView(inner, LinearLayout.LayoutParams(-1, -2))
        return Pair(card, inner)
    }

    /** A row on the surface colour with an [accent] stripe at its start, and the column beside it. */
    @JvmStatic fun create(ctx: Context, accent: Int): Pair<LinearLayout, LinearLayout> {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = ThemedViews.createRippleDrawable(colors.surface, colors.pressed, colors.stroke, ctx, 10)
        }
        ThemedViews.clipToRoundedOutline(row)
        row.addView(View(ctx).apply { setBackgroundColor(accent) }, LinearLayout.LayoutParams(DesignSettings.dpToPixels(ctx, 4), -1))
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = DesignSettings.dpToPixels(ctx, 10)
            setPadding(pad, pad, pad, pad)
        }
        row.addView(column, LinearLayout.LayoutParams(0, -2, 1f))
        return Pair(row, column)
    }
}
