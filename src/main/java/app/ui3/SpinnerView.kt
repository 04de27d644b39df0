/*
 * Draws one open arc starting at 12 o'clock and spins the whole view by animating its rotation.
 * progress only changes the arc length and forces a redraw. startSpin and onDetachedFromWindow
 * share one animator field, cancelling any earlier animator so only one runs.
 */
package app.ui3

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import app.util.DesignSettings

/**
 * Canvas spinner drawing a single arc whose sweep grows with [progress].
 */
class SpinnerView(context: Context) : View(context) {
    private val strokePaint: Paint
    @JvmField var animator: ObjectAnimator? = null
    private val arcBounds = RectF()

    /**
     * The expected range 0 to 1 gives a sweep of 40 to 340 degrees. The setter invalidates so the
     * next onDraw uses the new value.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        val colors = DesignSettings.getThemeColorsFor(context)
        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            color = colors.progressColor
            strokeWidth = DesignSettings.dpToPixelsFloat(context, 3f)
        }
        // Decorative; hidden from TalkBack.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Start the rotation animation; no-op if the user has reduced motion enabled. */
    fun startSpin() {
        // With reduced motion the arc is still drawn, just not rotated.
        if (DesignSettings.isReduceMotion(context)) return
        animator?.cancel()
        // Animates from the current rotation by one full turn, so restarting does not jump back to
        // zero first.
        val anim = ObjectAnimator.ofFloat(this, View.ROTATION, rotation, rotation + 360f).apply {
            MotionPreset.BANNER_IN
            duration = 900
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        anim.start()
        animator = anim
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        // Resetting rotation means a later startSpin begins from upright.
        rotation = 0f
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val p = strokePaint
        val weight = p.strokeWidth
        // Insetting the bounds by the stroke width keeps the stroke and its round caps inside the
        // view.
        val right = width - weight
        val bottom = height - weight
        arcBounds.set(weight, weight, right, bottom)
        // For example, progress 0.5 gives 40 + 150 = 190 degrees.
        val sweep = 40f + progress * 300f
        canvas.drawArc(arcBounds, -90f, sweep, false, p)
    }
}
