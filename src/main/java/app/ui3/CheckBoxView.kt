/*
 * Draws an 18dp rounded-square checkbox. When checked it fills with the theme accent and shows a
 * white checkmark; when unchecked it fills with the surface colour and adds an outline. Setting
 * checked triggers a redraw, and the view itself is kept out of accessibility.
 */
package app.ui3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import app.util.DesignSettings
import app.util.SectionHeader

class CheckBoxView(context: Context, checked: Boolean) : View(context) {
    private val theme = DesignSettings.getThemeColorsFor(context)
    var checked: Boolean = checked
        set(value) {
            field = value
            // Without invalidate the new state would not appear until something else redraws the
            // view.
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val checkmark = PathIconDrawable(IconKind.Check, Color.WHITE)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.resources.displayMetrics)
        val w = width.toFloat()
        // The 1.2dp inset keeps the outline stroke, which uses the same width, inside the view; at
        // density 2 this is 2.4px, so an 18dp (36px) box draws from 2.4 to 33.6.
        val inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, context.resources.displayMetrics)
        paint.style = Paint.Style.FILL
        paint.color = if (checked) theme.accent else theme.surface
        // The box is square, so the width bounds both edges.
        val edge = w - inset
        canvas.drawRoundRect(inset, inset, edge, edge, radius, radius, paint)
        if (checked) {
            checkmark.setBounds(
                SectionHeader.dpToPx(context, 2),
                SectionHeader.dpToPx(context, 2),
                width - SectionHeader.dpToPx(context, 2),
                height - SectionHeader.dpToPx(context, 2)
            )
            checkmark.draw(canvas)
        } else {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = inset
            paint.color = theme.outline
            canvas.drawRoundRect(inset, inset, edge, edge, radius, radius, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both measure specs are ignored, so a parent cannot stretch or shrink the box.
        val size = SectionHeader.dpToPx(context, 18)
        setMeasuredDimension(size, size)
    }
}
