/*
 * Draws a rounded mock screen of placeholder bars with a plus knob resting in a corner, and pulses
 * a translucent halo around the knob while attached unless reduced motion is on. The animator only
 * writes progress, which onDraw reads for the halo's size and fade. Dragging moves the knob inside
 * the view. Release snaps it to the nearer side edge, keeps it inside the padding and plays a tick
 * haptic.
 */
package app.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import app.util.DesignSettings
import app.util.HapticFeedback.performTickHaptic
import app.media.UiHelpers.dpToPx

internal class PlusButtonPreview(ctx: Context) : View(ctx) {
    private val backgroundPaint: Paint
    private val cardPaint: Paint
    private val knobPaint: Paint
    private val shadowPaint: Paint
    private val crossPaint: Paint
    /**
     * Pulse phase from 0 to 1. It stays 0 when no animator runs, so the halo then sits at knob
     * size with alpha 64.
     */
    private var progress = 0f
    private var pulseAnimator: ValueAnimator? = null
    /**
     * -1 means not yet placed. onDraw sets the bottom-right resting spot on its first pass, once
     * width and height are known.
     */
    private var knobX = -1f
    private var knobY = -1f

    init {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        backgroundPaint = Paint(1).also { it.color = colors.background }
        cardPaint = Paint(1).also { it.color = colors.card }
        knobPaint = Paint(1).also { it.color = colors.accent }
        // This alpha is replaced on every draw by the progress-based fade.
        shadowPaint = Paint(1).also { it.color = ColorUtils.setAlphaComponent(colors.accent, 51) }
        crossPaint =
            Paint(1).also { it.color = -1; it.strokeWidth =
                DesignSettings.dpToPixelsFloat(ctx, 3); it.strokeCap = Paint.Cap.ROUND }
        contentDescription = "Preview of the plus button over an app. Drag to move."
        isFocusable = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // No animator is created, so pulseAnimator stays null and detach has nothing to cancel.
        if (DesignSettings.isReduceMotion(getContext())) return
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1800L
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
        }
        animator.start()
        pulseAnimator = animator
    }

    override fun onDetachedFromWindow() {
        // Stops the endless animation so it no longer invalidates a detached view. A later attach
        // starts a new one.
        pulseAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val context = context
        val radius = DesignSettings.dpToPixelsFloat(context, 16)
        canvas.drawRoundRect(
            0f, 0f, width.toFloat(), height.toFloat(),
            radius, radius, backgroundPaint
        )
        val pad = DesignSettings.dpToPixelsFloat(context, 16)
        // Bar height is given in dp.
        fun drawBar(startX: Float, startY: Float, barWidth: Float, barHeight: Float) {
            // Corner radius 8 is raw pixels, unlike the dp-converted bar height.
            canvas.drawRoundRect(
                startX, startY,
                startX + barWidth,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, barHeight, getContext().resources.displayMetrics
                ) + startY,
                8f, 8f, cardPaint,
            )
        }
        // Bars sit at fixed dp offsets below the top padding, with widths as fractions of the
        // view. On a 1000 px view the first bar is 450 px wide.
        drawBar(pad, pad, width * 0.45f, 14f)
        drawBar(pad, DesignSettings.dpToPixelsFloat(context, 30) + pad, width * 0.8f, 10f)
        drawBar(pad, DesignSettings.dpToPixelsFloat(context, 50) + pad, width * 0.7f, 10f)
        drawBar(pad, DesignSettings.dpToPixelsFloat(context, 70) + pad, width * 0.55f, 10f)
        drawBar(pad, DesignSettings.dpToPixelsFloat(context, 100) + pad, width * 0.75f, 10f)
        drawBar(pad, DesignSettings.dpToPixelsFloat(context, 120) + pad, width * 0.6f, 10f)
        val knob = DesignSettings.dpToPixelsFloat(context, 26)
        if (knobX < 0) {
            knobX = width - knob - pad
            knobY = height - knob - pad
        }
        // At progress 0.5 the halo grows by 5 dp and its alpha is 32. At progress 1 it is 10 dp
        // larger and fully transparent.
        val pulse =
            if (DesignSettings.isReduceMotion(getContext())) 0f
            else DesignSettings.dpToPixelsFloat(context, 10) * progress
        canvas.drawCircle(knobX, knobY, knob + pulse, shadowPaint.also {
            it.alpha = ((1f - progress) * 64).toInt()
        })
        canvas.drawCircle(knobX, knobY, knob, knobPaint)
        val half = knob * 0.42f
        canvas.drawLine(knobX - half, knobY, knobX + half, knobY, crossPaint)
        canvas.drawLine(knobX, knobY - half, knobX, knobY + half, crossPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking the gesture, so the drag reaches
                // ACTION_MOVE.
                parent.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The centre is clamped to the view bounds, so the knob can overhang an edge while
                // dragging.
                knobX = event.x.coerceIn(0f, width.toFloat())
                knobY = event.y.coerceIn(0f, height.toFloat())
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 26 and 16 match the knob and padding values that onDraw uses.
                val knob = dpToPx(context, 1, 26.toFloat())
                val pad = dpToPx(context, 1, 16.toFloat())
                // Snaps to the side that holds the centre. On a 1000 px view, a release at x 300
                // goes to the left spot and one at 600 goes to the right.
                knobX = if (knobX < width / 2f) knob + pad else width - knob - pad
                knobY = knobY.coerceIn(knob + pad, height - knob - pad)
                performTickHaptic(this)
                invalidate()
                return true
            }
        }
        return true
    }
}
