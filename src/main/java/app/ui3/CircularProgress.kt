/*
 * Draws a fixed-size ring made of a faint full-circle track and an accent-colored arc on top of
 * it. The arc is either a 100° segment turned by a looping animator, or a sweep that grows with
 * value. The animator runs only while the view is attached to a window, and its only jobs are to
 * store spinAngle and request redraws. Under reduced motion no animator starts, so a null value
 * leaves a still 100° arc starting at the top.
 */
package app.ui3

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.graphics.ColorUtils
import app.util.getThemeColorsFor
import app.util.isReduceMotion

/**
 * Small fixed-size circular progress indicator for card bodies. When [value] is null
 * and animations aren't reduced, draws a spinning arc. When a fraction is set, draws a
 * determinate ring filled proportionally from 0 to 1.
 */
internal class CircularProgress(
    ctx: Context,
    private val sizeDp: Int,
    color: Int = ctx.getThemeColorsFor().accent,
) : View(ctx) {

    /** 0f..1f for determinate progress, or null for indeterminate spin. */
    var value: Float? = null
        set(value) {
            // Redraws so onDraw reads the new value. The setter leaves the animator alone, so it
            // keeps ticking even in determinate mode.
            field = value
            invalidate()
        }

    private val progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        this.color = color
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2.5f, ctx.resources.displayMetrics
        )
    }
    private val trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2.5f, ctx.resources.displayMetrics
        )
        // The track reuses the arc color at alpha 0x33, which is 51/255, about 20% opacity.
        this.color = ColorUtils.setAlphaComponent(color, 0x33)
    }
    private var spinAngle = 0f
    private var animator: ValueAnimator? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Both measure specs are ignored, so the view is always square at sizeDp. For example, 24dp at
     * density 2.0 measures 48×48 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat(), context.resources.displayMetrics
        ).toInt()
        setMeasuredDimension(px, px)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (context.isReduceMotion()) return
        // One full turn every 900 ms at constant speed, repeating forever. Each frame stores the
        // angle and invalidates. A later re-attach builds a fresh animator, since detach cancels
        // the old one.
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 900L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                spinAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Insets the oval by half the stroke plus 1px so the stroke and its round caps stay inside
        // the bounds. For example, a 5px stroke gives a 3.5px inset.
        val half = progressPaint.strokeWidth / 2f + 1f
        val oval = RectF(half, half, width - half, height - half)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        val p = value
        val startAngle: Float
        val sweepAngle: Float
        if (p == null) {
            // drawArc measures 0° at three o'clock, so subtracting 90° starts the arc at twelve
            // o'clock.
            startAngle = spinAngle - 90f
            sweepAngle = 100f
        } else {
            startAngle = -90f
            // Out-of-range fractions are clamped. For example, 0.25 becomes a 90° sweep, clockwise
            // from twelve to three o'clock.
            sweepAngle = p.coerceIn(0f, 1f) * 360f
        }
        canvas.drawArc(oval, startAngle, sweepAngle, false, progressPaint)
    }
}
