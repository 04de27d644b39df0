/*
 * Draws three small phone pictures side by side, labelled Normal, Video or game, and Sideways, to
 * preview where the floating button shows under the given BubbleOptions. Each picture gets a third
 * of the width and is centred above a bottom strip that holds its label. Whether a picture shows
 * the round button, a slim edge tab or nothing is decided from the edge style and the autoHide,
 * hideFullscreen and hideLandscape flags.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import app.bubble.BubbleOptions
import app.bubble.TabStyle
import app.util.designSettings
import app.util.dpToPixelsFloat

class ModePreviewView(
    context: Context,
    private val config: BubbleOptions,
) : View(context) {

    private val theme = context.designSettings()
    /**
     * One paint is reused for every shape, so style, colour and alpha are set again before each
     * draw and alpha is restored afterwards.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = context.dpToPixelsFloat(12)
        color = theme.text
    }

    init {
        contentDescription =
            "Three small pictures: normal screen with the plus button, " +
            "a fullscreen video with only a slim edge tab, and a sideways " +
            "phone with the plus button hidden."
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        // pad is kept free at the bottom for the labels.
        val pad = dp(22f)
        val slot = width / 3f
        val labels = listOf("Normal", "Video or game", "Sideways")
        for (i in 0 until 3) {
            // Example: a width of 300px gives slots of 100px, with centres at 50, 150 and 250.
            val cx = slot / 2f + i * slot
            val landscape = i == 2
            val frameW = dp(if (landscape) 84f else 52f)
            val frameH = if (landscape) {
                dp(52f)
            } else {
                // The portrait frame is capped so it fits above the label strip. At density 1 and
                // a height of 110px, it is min(96, 110 - 22 - 4) = 84.
                dp(96f).coerceAtMost(height - pad - 4)
            }
            val left = cx - frameW / 2f
            val top = (height - pad - frameH) / 2f
            val rect = RectF(left, top, left + frameW, top + frameH)

            fillPaint.style = Paint.Style.FILL
            fillPaint.color = theme.fill
            // The corner radius is 10dp, converted with the screen density.
            canvas.drawRoundRect(rect, 10 * resources.displayMetrics.density, 10 * resources.displayMetrics.density, fillPaint)
            fillPaint.style = Paint.Style.STROKE
            fillPaint.strokeWidth = 2 * resources.displayMetrics.density
            fillPaint.color = theme.stroke
            canvas.drawRoundRect(rect, 10 * resources.displayMetrics.density, 10 * resources.displayMetrics.density, fillPaint)
            fillPaint.style = Paint.Style.FILL

            // The inner screen is inset by raw pixels (6 and 8), not dp.
            val inner = RectF(rect.left + 6, rect.top + 8, rect.right - 6, rect.bottom - 8)
            if (i == 0) {
                fillPaint.color = theme.stripe
                var y = inner.top
                // Bars are 6px tall every 14px, and stop once fewer than 8px remain. The parity of
                // y/14 makes every other bar end 10px short.
                while (y + 8 < inner.bottom) {
                    val right = inner.right - if ((y / 14f).toInt() % 2 == 0) 0f else 10f
                    canvas.drawRoundRect(RectF(inner.left, y, right, y + 6), 3f, 3f, fillPaint)
                    y += 14f
                }
            } else {
                // The two full-screen cases draw a dark screen with a white play triangle.
                fillPaint.color = 0xFF1C1C1E.toInt()
                canvas.drawRoundRect(inner, 6f, 6f, fillPaint)
                fillPaint.color = 0xFFFFFFFF.toInt()
                val triangle = Path().apply {
                    moveTo(inner.centerX() - 6, inner.centerY() - 8)
                    lineTo(inner.centerX() + 8, inner.centerY())
                    lineTo(inner.centerX() - 6, inner.centerY() + 8)
                    close()
                }
                canvas.drawPath(triangle, fillPaint)
            }

            val diameter = dp(14f)
            val circleX = rect.right - diameter
            // The button sits one diameter in from the right edge and 18% of the frame height
            // below its centre.
            val circleY = rect.centerY() + frameH * 0.18f
            val hidden =
                (i == 1 && config.hideFullscreen) || (i == 2 && config.hideLandscape)
            if (i == 0) {
                fillPaint.color = theme.accent
                canvas.drawCircle(circleX, circleY, diameter * 0.7f, fillPaint)
            } else if (config.edge == TabStyle.SLIM_TAB && hidden && config.autoHide) {
                fillPaint.color = theme.accent
                fillPaint.alpha = 150
                canvas.drawRoundRect(
                    RectF(rect.right - 7, rect.centerY() - 12, rect.right - 2, rect.centerY() + 12),
                    3f,
                    3f,
                    fillPaint,
                )
                fillPaint.alpha = 255
            }

            // For pictures 1 and 2, the button is hidden only when autoHide and that picture's
            // hide flag are both on. Picture 0 already drew its button above, which is why the
            // check needs i > 0.
            val bubbleHidden = i != 0 && (if (i == 1) config.autoHide && config.hideFullscreen else config.autoHide && config.hideLandscape)
            if (!bubbleHidden && i > 0) {
                fillPaint.color = theme.accent
                canvas.drawCircle(circleX, circleY, diameter * 0.7f, fillPaint)
            }
            // The baseline is raised above the text descent plus 3dp so the label sits inside the
            // view.
            canvas.drawText(labels[i], cx, height - labelPaint.descent() - dp(3f), labelPaint)
        }
    }
}
