/*
 * Builds a section header: a label row with an optional text button, wrapped in a vertical layout
 * that adds a divider under headline-style headers.
 */
package app.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.media.UiHelpers

object SectionHeader {

    fun sectionHeader(ctx: Context, text: CharSequence, isCaption: Boolean, action: Pair<*, *>?): LinearLayout {
        val colors = themeColorsFor(ctx)
        // The row and the button each keep a minimum height of 48 dp as a touch target.
        val row = AssistUtils.newGravityLayout(ctx, 0, 16).apply {
            minimumHeight = dpToPx(ctx, 48)
        }
        // Caption headers are uppercased, letter-spaced and drawn in the secondary colour, with no
        // divider. Headline headers keep the text as given and get a divider below.
        val label = if (isCaption) {
            TextStyles.createStyledText(ctx, text.toString().uppercase(), TextStyle2.CaptionStrong, colors.textSecondary)
                .apply { letterSpacing = 0.06f }
        } else {
            TextStyles.createStyledText(ctx, text, TextStyle2.Headline, colors.textPrimary)
        }
        // Marking the label as an accessibility heading lets screen readers jump between sections.
        androidx.core.view.ViewCompat.setAccessibilityHeading(label, true)
        row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (action != null) {
            // action.first must be a CharSequence and action.second a () -> Unit; any other types
            // make these casts throw.
            val button = ButtonFactory.textButton(ctx, action.first as CharSequence, null, action.second as () -> Unit)
            button.minimumHeight = dpToPx(ctx, 48)
            row.addView(button, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        val outer = AssistUtils.newVerticalLayout(ctx, 1)
        outer.addView(row, ThemedViews.createLayoutParams(0, 0, 7))
        if (!isCaption) {
            val rule = View(ctx)
            rule.setBackgroundColor(colors.divider)
            outer.addView(rule, ThemedViews.createLayoutParams(-1, 1, 4))
        }
        return outer
    }

    /**
     * Converts through UiHelpers.dpToPx and truncates the result to Int.
     */
    @JvmStatic fun dpToPx(ctx: Context, dp: Int): Int = UiHelpers.dpToPx(ctx, 1, dp.toFloat()).toInt()

}
