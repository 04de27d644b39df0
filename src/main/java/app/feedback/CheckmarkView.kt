/*
 * Draws a round badge in the theme's primary colour with a white tick, and reveals the tick along
 * its length as progress goes from 0 to 1. onSizeChanged builds the tick path and gives it to the
 * PathMeasure, which onDraw then uses to cut out the visible part. Attaching the view to a window
 * calls animateIn.
 */
package app.feedback

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.View
import app.ui3.DispatchRunnable
import app.util.DimensionUtils
import app.media.UiHelpers

class CheckmarkView(ctx: Context, val size: Int) : View(ctx) {
	/**
	 * Sets both the drawn fraction of the tick and the scale-up; onDraw reads it, so a change
	 * shows only after invalidate.
	 */
	var progress = 0f
	private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DimensionUtils.getThemeColorsFor(ctx).primary }
	private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = Color.WHITE
		style = Paint.Style.STROKE
		strokeCap = Paint.Cap.ROUND
		strokeJoin = Paint.Join.ROUND
	}
	private val checkPath = Path()
	private val scratchPath = Path()
	private val measure = PathMeasure()

	init {
		importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
	}

	fun animateIn() {
		// With reduced motion the tick appears whole at once, and the view fades in over 120 ms
		// instead.
		if (DimensionUtils.isReduceMotion(context)) {
			progress = 1f
			invalidate()
			alpha = 0f
			animate().alpha(1f).setDuration(120).start()
			return
		}
		progress = 0f
		post(DispatchRunnable(2, this))
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		animateIn()
	}

	override fun onDraw(canvas: Canvas) {
		// For example, progress 0.5 gives scale 0.9 and draws the first half of the tick's length.
		val scale = 0.8f + progress * 0.2f
		canvas.save()
		canvas.scale(scale, scale, width / 2f, height / 2f)
		canvas.drawCircle(width / 2f, height / 2f, width / 2f, fillPaint)
		scratchPath.reset()
		// Before onSizeChanged the measure has no path, so its length is 0 and no tick is drawn.
		measure.getSegment(0f, measure.length * progress, scratchPath, true)
		canvas.drawPath(scratchPath, strokePaint)
		canvas.restore()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// The view is square and ignores the parent's measure specs.
		val dim = UiHelpers.dpToPx(context, 1, size.toFloat()).toInt()
		setMeasuredDimension(dim, dim)
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		checkPath.reset()
		checkPath.moveTo(0.28f * w, 0.52f * h)
		checkPath.lineTo(0.44f * w, 0.67f * h)
		checkPath.lineTo(0.73f * w, 0.36f * h)
		measure.setPath(checkPath, false)
		// The stroke is 9% of the width, so a 72 px view gets a 6.48 px stroke.
		strokePaint.strokeWidth = (w * 0.09f).toFloat()
	}
}
