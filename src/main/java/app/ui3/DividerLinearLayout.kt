/*
 * A vertical card container with a themed rounded background that draws a thin divider line
 * between consecutive visible children. Colors are read from the theme once, at construction.
 * dispatchDraw runs after the children are drawn, so each line lies over them at the next child's
 * top edge.
 */
package app.ui3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import app.util.DesignSettings

class DividerLinearLayout(ctx: Context) : LinearLayout(ctx) {
    private val s = DesignSettings.getThemeColorsFor(ctx)
    val dividerPaint = Paint().apply {
        // The stroke is half a dp wide but never thinner than one pixel.
        color = s.divider; strokeWidth = maxOf(1f, DesignSettings.dpFloat(ctx, 0.5f))
    }
    val dividerInset = DesignSettings.dp(ctx, 16)

    init {
        orientation = VERTICAL
        background = ThemedViews.createDefaultRoundedDrawable(ctx, s.surface, 8, s.divider, 16)
        ThemedViews.clipToRoundedOutline(this)
        setWillNotDraw(false)
    }

    public override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        var previousVisible = false
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            // No line goes above the first visible child, and children that are not visible are
            // skipped, so lines never double up around them.
            if (previousVisible) {
                val y = child.top.toFloat()
                // The inset sits on the leading side: the left in LTR and the right in RTL.
                val startX = if (isRtl) 0f else dividerInset.toFloat()
                val stopX = if (isRtl) (width - dividerInset).toFloat() else width.toFloat()
                canvas.drawLine(startX, y, stopX, y, dividerPaint)
            }
            previousVisible = true
        }
    }
}
