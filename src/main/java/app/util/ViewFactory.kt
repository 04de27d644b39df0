package app.util

import android.content.Context
import android.util.TypedValue
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.media.UiHelpers
import app.ui.AssistantUi
import app.ui3.ThemedViews

object ViewFactory {
    /**
     * Themed field on the surface colour with corner radius 4, padding of 12dp by 8dp, and a
     * minimum height from the design step size.
     */
    fun createTextField(inputType: Int, ctx: Context, hint: String): EditText {
        return ThemedViews.editText(ctx = ctx, hint = hint, inputType = inputType).apply {
            background = ThemedViews.rounded(ctx, DesignSettings.colors(ctx).surface, 4)
            setPaddingRelative(AssistantUi.dpToPx(ctx, 12), AssistantUi.dpToPx(ctx, 8), AssistantUi.dpToPx(ctx, 12), AssistantUi.dpToPx(ctx, 8))
            minHeight = AssistantUi.dpToPx(ctx, DesignSettings.get().step())
        }
    }

    /**
     * Chips sit in one horizontal row that scrolls. Each gets a 4dp top margin and an 8dp end
     * margin, which flips sides in right-to-left layouts.
     */
    fun createChipRow(ctx: Context, actions: List<Pair<String, () -> Unit>>): HorizontalScrollView =
        ScrollLayouts.wrapHorizontalScroll(ctx,
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                actions.forEach { (label, action) ->
                    addView(ThemedViews.textAction(ctx, label, action),
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = UiHelpers.dpToPx(ctx, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt()
                            marginEnd = UiHelpers.dpToPx(ctx, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                        })
                }
            })
}
