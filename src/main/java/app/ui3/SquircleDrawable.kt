package app.ui3

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A filled shape with continuous ("squircle") corners of [radiusPx] and an optional stroke of
 * [strokeWidthPx] in [strokeColor]. The radius is clamped to half the shorter side.
 */
class SquircleDrawable(
    color: Int,
    private val radiusPx: Float,
    private val strokeWidthPx: Int = 0,
    private val strokeColor: Int = 0,
) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = color }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; this.color = strokeColor; strokeWidth = strokeWidthPx.toFloat()
    }
    private val path = Path()

    private fun buildPath(rect: RectF) {
        path.reset()
        val r = minOf(radiusPx, rect.width() / 2f, rect.height() / 2f)
        if (r <= 0f) { path.addRect(rect, Path.Direction.CW); return }
        // Each corner is a cubic curve that starts further out than a circular arc (1.28 r) and
        // eases into the straight edge, which gives the continuous corner.
        val e = minOf(r * 1.28f, rect.width() / 2f, rect.height() / 2f)
        val k = e * 0.55f
        val l = rect.left; val t = rect.top; val rr = rect.right; val b = rect.bottom
        path.moveTo(l + e, t)
        path.lineTo(rr - e, t)
        path.cubicTo(rr - e + k, t, rr, t + e - k, rr, t + e)
        path.lineTo(rr, b - e)
        path.cubicTo(rr, b - e + k, rr - e + k, b, rr - e, b)
        path.lineTo(l + e, b)
        path.cubicTo(l + e - k, b, l, b - e + k, l, b - e)
        path.lineTo(l, t + e)
        path.cubicTo(l, t + e - k, l + e - k, t, l + e, t)
        path.close()
    }

    override fun draw(canvas: Canvas) {
        val half = strokeWidthPx / 2f
        val rect = RectF(bounds).apply { inset(half, half) }
        buildPath(rect)
        if (fill.color != 0) canvas.drawPath(path, fill)
        if (strokeWidthPx > 0 && strokeColor != 0) canvas.drawPath(path, stroke)
    }

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, minOf(radiusPx, bounds.width() / 2f, bounds.height() / 2f))
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha; stroke.alpha = alpha; invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter; stroke.colorFilter = colorFilter; invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/** The same shape under the name the edit field uses. */
typealias RoundedBorderDrawable = SquircleDrawable
