package app.util

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.ui3.ShimmerView
import app.ui3.ThemeColors
import app.ui3.Tone
import app.uikit.UiFactory
import com.synoria.capture.R

/**
 * Builds shimmer/skeleton placeholder views for loading states.
 */
object LoadingViews {

    /**
     * A vertical stack of [rows] shimmering rows (avatar circle + two text bars),
     * labelled "Loading" for accessibility.
     */
    @JvmStatic fun createLoadingView(ctx: Context, rows: Int): LinearLayout {
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Gives screen readers one "Loading" label for the whole placeholder stack.
            contentDescription = "Loading"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        // A rows value of zero or less returns an empty column.
        for (i in 0 until rows) {
            val row = UiFactory.createLinearLayout(ctx, 0, 16).apply {
                setPaddingRelative(ctx.dp(16), ctx.dp(12), ctx.dp(16), ctx.dp(12))
            }

            // A radius of half the 40dp size draws the avatar as a circle.
            val avatar = ShimmerView(ctx, widthDp = 40, heightDp = 40, radiusDp = 20)
            row.addView(
                avatar, LinearLayout.LayoutParams(
                    ctx.dp(40), ctx.dp(40)
                ).apply {
                    marginEnd = ctx.dp(12)
                })

            val text = UiFactory.createLinearLayout(ctx, 1)
            // The first bar keeps the default layout params. Only the second bar sets its size and
            // an 8dp gap above it.
            text.addView(ShimmerView(ctx, widthDp = 180, heightDp = 14, radiusDp = 7))

            val sub = ShimmerView(ctx, widthDp = 120, heightDp = 12, radiusDp = 7)
            text.addView(
                sub, LinearLayout.LayoutParams(
                    ctx.dp(120), ctx.dp(12)
                ).apply { topMargin = ctx.dp(8) })
            row.addView(text)
            column.addView(row)
        }
        return column
    }

    /**
     * The pair of theme colours used for a tone, picked by the tone's position.
     */
    fun dimensionsFor(w: ThemeColors, t: Tone): Pair<Int, Int> = when (t.ordinal) {
        // Mapping is by enum position, so reordering or adding Tone entries changes the result or
        // throws.
        0 -> w.neutralFill to w.neutralStroke
        1 -> w.accentFill to w.accentStroke
        2 -> w.successFill to w.successStroke
        3 -> w.warningFill to w.warningStroke
        4 -> w.errorFill to w.errorStroke
        5 -> w.infoFill to w.infoStroke
        else -> throw NoWhenBranchMatchedException()
    }

    /** The drawable icon for a tone, picked by the tone's position. */
    fun iconFor(t: Tone): Int = when (t.ordinal) {
        // Tones 3 and 4 share the warning icon and tones 0 and 5 share the info icon. Any position
        // past 5 throws.
        0 -> R.drawable.ic_info
        1 -> R.drawable.ic_sparkle
        2 -> R.drawable.ic_check
        3, 4 -> R.drawable.ic_warning
        5 -> R.drawable.ic_info
        else -> throw NoWhenBranchMatchedException()
    }
    /** [createLoadingView] under the name ScreenPage calls. */
    @JvmStatic fun placeholders(ctx: Context, rows: Int): LinearLayout = createLoadingView(ctx, rows)
}
