/*
 * Draws one chevron-shaped tab of a CategoryTabStrip and reports its size. Selection, theme
 * colours, item count and the click callback all come from the parent strip, so a change there
 * shows only after this view redraws. The selected tab is filled with an arrow shape. Every other
 * tab except the last draws only a chevron stroke on its right edge as a divider.
 */
package app.ui3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import app.color.ColorMath
import app.media.UiHelpers
import app.util.SectionHeader

class TabItemView(
    private val parent: CategoryTabStrip,
    context: Context,
    private val label: String,
    val index: Int
) : View(context) {

    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tipWidth = UiHelpers.dpToPx(context, 1, 9f)

    init {
        val onSelect = parent.onSelect
        labelPaint.textSize = TextStyles.computeTextSize(context, 13f, 1.6f)
        // Setting the weight here, and not only in onDraw, makes the first measure use the same
        // typeface width as the first draw.
        labelPaint.typeface = TextStyles.getTypeface(if (index == parent.selected) 600 else 400)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = parent.theme.divider
        strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
        contentDescription = label
        isClickable = onSelect != null
        if (onSelect != null) setOnClickListener(ClickHandler(parent, 0, this))
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val theme = parent.theme
        val isSelected = index == parent.selected

        if (isSelected) {
            val path = Path().apply {
                moveTo(0f, 0f)
                lineTo(w - tipWidth, 0f)
                lineTo(w, h / 2)
                lineTo(w - tipWidth, h)
                lineTo(0f, h)
                // Tabs after the first get a notch on the left so their shape fits the previous
                // tab's point; the first tab keeps a flat left edge.
                if (index > 0) lineTo(tipWidth, h / 2)
                close()
            }
            // Light themes use a fixed pale grey instead of the tinted accent.
            fillPaint.color = if (theme.isDark) ColorMath.withAlpha(theme.accent, 42) else -855305
            cv.drawPath(path, fillPaint)
        }

        if (index < parent.items.size - 1 && !isSelected) {
            val path = Path().apply {
                moveTo(w - tipWidth, 0f)
                lineTo(w, h / 2)
                lineTo(w - tipWidth, h)
            }
            cv.drawPath(path, strokePaint)
        }

        labelPaint.color = if (isSelected) theme.textStrong else theme.textMuted
        labelPaint.typeface = TextStyles.getTypeface(if (isSelected) 600 else 400)
        // Centres the label in the width left of the tip, then shifts every tab after the first
        // right by half the tip so the text clears the notch.
        val x = (w - tipWidth - labelPaint.measureText(label)) / 2f + if (index > 0) tipWidth / 2 else 0f
        // Subtracting half of ascent plus descent places the text's vertical centre on h/2.
        cv.drawText(label, x, h / 2 - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, context.resources.displayMetrics) + labelPaint.measureText(label) + tipWidth).toInt()
        setMeasuredDimension(width, SectionHeader.dpToPx(context, 48))
    }
}
