/*
 * Draws one dashboard value as a custom View. The label sits on the left and is cut short with an
 * ellipsis before it reaches the right-aligned value text. Below them is a rounded track with a
 * fill whose length follows `progress` clamped to 0..1. The first init block sets paint colours
 * from the theme and the second sets text sizes and typefaces; Kotlin runs init blocks in
 * declaration order, so the paints exist before they are sized. The row is clickable, and
 * announced as opening the list, only when an ActionRunner is given.
 */
package app.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import app.calls.ActionClickListener
import app.filter.DashValue
import app.ui.ActionRunner
import app.ui3.ButtonAccessibilityDelegate
import app.ui3.TextStyles
import app.media.UiHelpers
import app.util.DesignSettings

/** A labelled progress bar row with its value shown on the right. */
internal class ProgressRowView(
    context: Context,
    private val item: DashValue,
    private val progress: Float,
    action: ActionRunner?
) : View(context) {

    private val titlePaint: Paint

    private val subtitlePaint: Paint

    private val trackPaint: Paint

    private val fillPaint: Paint

    init {
        val colors = DesignSettings.getThemeColorsFor(context)
        titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.textPrimary
        }
        subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.textSecondary
        }
        trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.surfaceVariant
        }
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.progressColor
        }
    }

    private val barRect = RectF()

    init {
        titlePaint.textSize = TextStyles.computeTextSize(context, 15f, 2f)
        titlePaint.typeface = TextStyles.getTypeface(600)

        subtitlePaint.textSize = TextStyles.computeTextSize(context, 13f, 2f)
        subtitlePaint.typeface = TextStyles.getTypeface(400)

        contentDescription = "${item.label}: ${item.text}" + if (action != null) ". Opens the list." else ""

        if (action != null) {
            isClickable = true
            isFocusable = true
            contentDescription?.let { contentDescription = it }
            isFocusable = true
            accessibilityDelegate = ButtonAccessibilityDelegate()
            setOnClickListener(ActionClickListener(this, 22, action))
        }
    }

    override fun onDraw(canvas: Canvas) {
        val viewWidth = width.toFloat()
        val pad = DesignSettings.dpToPixelsFloat(context, 2)
        val textBaseline = titlePaint.textSize + DesignSettings.dpToPixelsFloat(context, 4)

        // Draw label (truncated so it stays clear of the value)
        val valueX = viewWidth - subtitlePaint.measureText(item.text)
        // The label may use the space left of the value, minus a 12dp gap. The value is drawn
        // shifted left by `pad`, so its right edge sits `pad` inside the view.
        val labelWidth = valueX - DesignSettings.dpToPixelsFloat(context, 12)
        val ellipsized = TextUtils.ellipsize(
            item.label,
            TextPaint(titlePaint),
            labelWidth,
            TextUtils.TruncateAt.END
        )
        canvas.drawText(ellipsized.toString(), pad, textBaseline, titlePaint)

        // Draw value (right-aligned)
        canvas.drawText(item.text, valueX - pad, textBaseline, subtitlePaint)

        val barTop = textBaseline + DesignSettings.dpToPixelsFloat(context, 8)
        val barHeight = DesignSettings.dpToPixelsFloat(context, 8)
        barRect.set(pad, barTop, viewWidth - pad, barTop + barHeight)

        val cornerRadius = barHeight / 2f
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, trackPaint)

        val fillWidth = progress.coerceIn(0f, 1f) * (viewWidth - 2 * pad)
        // Any positive progress shows a fill at least one bar-height long. For example, with width
        // 300px, pad 4px and bar 16px, progress 0.01 gives 2.92px, raised to 16. Progress 0.5
        // gives 146, and anything above 1 gives the full 292.
        val fillEnd = if (progress > 0f) kotlin.math.max(fillWidth, barHeight) else 0f

        if (fillEnd > 0f) {
            barRect.set(pad, barTop, fillEnd + pad, barTop + barHeight)
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, fillPaint)
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val ctx = context
        val baseHeight = UiHelpers.dpToPx(ctx, 1, 48f).toInt()
        // Height is the larger of the base from UiHelpers.dpToPx for 48f and 2.6 times the title
        // text size; for example, a 30px title needs 78px. Width takes the spec's size whatever
        // its mode.
        val contentHeight = (titlePaint.textSize * 2.6f).toInt()
        val height = Math.max(baseHeight, contentHeight)
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), height)
    }
}
