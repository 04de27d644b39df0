package app.ui3

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.util.dpToPx
import app.util.getThemeColorsFor

/**
 * Card container for a section's content, optionally preceded by a bold section title.
 *
 * Each row is added to the internal [surface]; call [updateVisibility] after a rebuild
 * to hide the card when every row is gone, so the section has no rendering footprint.
 */
internal class SectionCard(ctx: Context, title: CharSequence?) : LinearLayout(ctx) {

    val surface = DividerLinearLayout(ctx)

    init {
        orientation = VERTICAL

        // A null or blank title adds no header row.
        if (!title.isNullOrBlank()) {
            val c = ctx.getThemeColorsFor()
            val tv = TextView(ctx).apply {
                text = title
                Scale.applyStyle(this, TextStyle2.SubheadStrong, c.textPrimary)
                setPaddingRelative(ctx.dpToPx(4), 0, ctx.dpToPx(4), ctx.dpToPx(6))
                // Marks the title as a heading for accessibility navigation.
                ViewCompat.setAccessibilityHeading(this, true)
            }
            addView(tv, ThemedViews.createLayoutParams())
        }

        addView(surface, ThemedViews.createLayoutParams())
        // The card supplies its own params with a 16dp top margin. A parent that adds it with
        // explicit params replaces them.
        this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f, ctx.resources.displayMetrics
            ).toInt()
        }
    }

    fun addRow(row: View) {
        surface.addView(row, ThemedViews.createLayoutParams())
    }

    /** Hides the card when no row is visible. */
    fun updateVisibility() {
        // Checks only the direct rows of surface. An empty surface also hides the card.
        visibility = if ((0 until surface.childCount).any { surface.getChildAt(it).visibility == VISIBLE }) VISIBLE else GONE
    }
}
