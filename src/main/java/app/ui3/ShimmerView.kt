package app.ui3

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import app.util.DesignSettings

/**
 * A rounded placeholder bar shown while content loads, [widthDp] x [heightDp] (a width of 0
 * fills the parent), with a highlight sweeping across it. Reduced motion shows it still.
 */
class ShimmerView(context: Context, widthDp: Int, heightDp: Int, radiusDp: Int) : View(context) {
    private val colors = DesignSettings.getThemeColorsFor(context)
    private val base = colors.surfaceVariant
    private val shine = colors.surface
    private val radius = DesignSettings.dpToPixelsFloat(context, radiusDp)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val widthPx = if (widthDp == 0) 0 else DesignSettings.dpToPixels(context, widthDp)
    private val heightPx = DesignSettings.dpToPixels(context, heightDp)

    /** Position of the highlight, 0 to 1 across the bar. */
    var phase = 0f
        set(value) { field = value; invalidate() }
    private var animator: ValueAnimator? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = if (widthPx == 0) MeasureSpec.getSize(widthMeasureSpec) else resolveSize(widthPx, widthMeasureSpec)
        setMeasuredDimension(w, resolveSize(heightPx, heightMeasureSpec))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (DesignSettings.isReduceMotion(context)) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1200L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        paint.shader = null
        paint.color = base
        canvas.drawRoundRect(0f, 0f, w, h, radius, radius, paint)
        if (animator == null) return
        // A band half the bar wide travels from fully left of the bar to fully right of it.
        val band = w / 2f
        val x = -band + phase * (w + band)
        paint.shader = LinearGradient(x, 0f, x + band, 0f, intArrayOf(base, shine, base), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(0f, 0f, w, h, radius, radius, paint)
    }
}
