/*
 * Draws a round dot with a white X, reading hover state and size from a DropZone on every draw.
 * When hovered, the dot is full size in the danger colour. Otherwise it is smaller, in the idle
 * colour at fixed alpha.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.media.UiHelpers
import app.util.DesignSettings

class StatusDotView(val config: DropZone, context: Context) : View(context) {
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The dp value from UiHelpers is truncated to whole pixels.
        strokeWidth = UiHelpers.dpToPx(context, 1, 3f).toInt().toFloat()
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        val theme = DesignSettings.getThemeColors()
        // When not hovered, the idle colour keeps its RGB but its alpha is replaced by 0xCC.
        fillPaint.color = when {
            config.hovered -> theme.danger
            else -> (theme.idleColor and 0x00FFFFFF) or 0xCC000000.toInt()
        }
        strokePaint.color = Color.WHITE
        val cx = width / 2f
        val cy = height / 2f
        // The idle radius is 82% of size; for example, size 40 gives 32.8.
        val r = config.size * (if (config.hovered) 1f else 0.82f)
        canvas.drawCircle(cx, cy, r, fillPaint)
        // k is each stroke's half-extent on both axes: 0.34 of the radius, so the X stays inside
        // the circle.
        val k = r * 0.34f
        canvas.drawLine(cx - k, cy - k, cx + k, cy + k, strokePaint)
        canvas.drawLine(cx - k, cy + k, cx + k, cy - k, strokePaint)
    }
}
