/*
 * Draws three kinds of custom graphics chosen by constructor: the floating plus bubble or its edge
 * tab (mode 0), a labelled bar chart of DashValue entries (mode 1), and a filled line chart of
 * numbers with optional axis labels (mode 2). The fields state, extraState and dataList hold
 * different types in each mode, and the paints change roles too, so onDraw and computeX cast them
 * according to mode. The chart constructors fix colors and text sizes from theme settings once,
 * while mode 0 rereads theme colors on every draw. onMeasure fixes the height for both charts and
 * leaves the bubble to default measuring.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import app.bubble.Side
import app.companies.ActionDispatcher
import app.filter.DashValue
import app.ui.AssistantUi
import app.ui3.TextStyles
import app.util.DesignSettings
import app.util.SectionHeader
import common.CollectionUtils
import common.ListUtils
import app.media.UiHelpers

class ChartView : View {
    /**
     * Mode 0: the FloatingBubble; mode 1: a RectF reused for every bar; mode 2: the TextPaint for
     * axis labels.
     */
    val state: Any
    val primaryPaint: Paint
    val secondaryPaint: Paint
    val strokePaint: Paint
    /**
     * Mode 0: highlight paint; mode 1: paint for zero or negative bars; mode 2: the plotted
     * values, also read by computeX.
     */
    val extraState: Any
    val mode: Int
    /**
     * Mode 0: edge tab paint; mode 1: the DashValue list; mode 2: the label list.
     */
    val dataList: Any

    /**
     * Body and cross paints get their colors in onDraw from the current theme each frame; the
     * badge and highlight paints keep the fixed colors set here.
     */
    constructor(bubble: FloatingBubble, context: Context) : super(context) {
        this.mode = 0
        this.state = bubble
        val bubbleContext = bubble.context
        this.primaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setShadowLayer(AssistantUi.dpToPx(bubbleContext, 4).toFloat(), 0f, AssistantUi.dpToPx(bubbleContext, 2).toFloat(), 0x66000000)
        }
        this.secondaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = AssistantUi.dpToPx(bubbleContext, 3).toFloat()
            strokeCap = Paint.Cap.ROUND
        }
        this.strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFF9F0A.toInt()
        }
        this.extraState = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x66FFFFFF
        }
        this.dataList = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    constructor(context: Context, list: ArrayList<Number>, labels: ArrayList<String>) : super(context) {
        this.mode = 2
        this.extraState = list
        this.dataList = labels
        val themeColors = DesignSettings.getThemeColorsFor(context)
        this.primaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = q.a_2.d(themeColors.accentTint, 77)
        }
        this.secondaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = themeColors.accentTint
            strokeWidth = DesignSettings.dpToPixelsFloat(context, 2f)
            strokeJoin = Paint.Join.ROUND
        }
        this.strokePaint = Paint().apply {
            color = themeColors.gridColor
            strokeWidth = DesignSettings.dpToPixelsFloat(context, 1f)
        }
        this.state = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = themeColors.textPrimary
            textSize = TextStyles.computeTextSize(context, 11f, 1.5f)
        }
        // The content description lists every value, so screen readers get the numbers the chart
        // shows only as a line.
        setContentDescription("Chart: " + list.joinToString(", ") { ActionDispatcher(28)(it) as CharSequence })
    }

    constructor(context: Context, values: List<DashValue>) : super(context) {
        this.mode = 1
        this.dataList = values
        val themeColors = DesignSettings.getThemeColorsFor(context)
        this.primaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = themeColors.textPrimary
            textAlign = Paint.Align.CENTER
            textSize = TextStyles.computeTextSize(context, 12f, 1.6f)
        }
        this.secondaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = themeColors.textSecondary
            textAlign = Paint.Align.CENTER
            textSize = TextStyles.computeTextSize(context, 11f, 1.6f)
            typeface = TextStyles.getTypeface(600)
        }
        this.strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = themeColors.accentTint
        }
        this.extraState = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = themeColors.accentColor
        }
        this.state = RectF()
        setContentDescription(values.joinToString(". ") { ActionDispatcher(25)(it) as CharSequence })
        // Marked important so the summary of all values, joined with ". ", is read even though the
        // view has no text of its own.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
    }

    /**
     * Both charts take the full width offered and a fixed height; mode 0 leaves its size to View's
     * default handling of the specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (mode) {
            1 -> {
                setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    UiHelpers.applyDimension(getContext(), 1, 120f).toInt()
                )
            }
            2 -> {
                setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    SectionHeader.dpToPx(getContext(), 150)
                )
            }
            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        when (mode) {
            0 -> {
                val paint = dataList as Paint
                val width = width.toFloat()
                val height = height.toFloat()
                val cx = width / 2f
                val cy = height / 2f
                val bubble = state as FloatingBubble
                val context = bubble.context
                // Edge tab: a narrow rounded strip against the side the bubble is docked on,
                // vertically centered; its corner radius is half its width, so the ends are fully
                // round.
                if (bubble.mode == BubbleMode.EDGE_TAB) {
                    val themeColors = DesignSettings.getThemeColors()
                    paint.color = if (themeColors.isDark) themeColors.darkAccent else themeColors.lightAccent
                    val toPx = UiHelpers.applyDimension(context, 1, 6f).toInt().toFloat()
                    val toPx2 = UiHelpers.applyDimension(context, 1, 44f).toInt().toFloat()
                    // Example: on the right side of a 60-wide view with a 6-wide strip, the strip
                    // spans x 54 to 60.
                    val renderer = if (bubble.edge.side == Side.LEFT) 0f else width - toPx
                    val oval = RectF(renderer, cy - (toPx2 / 2f), renderer + toPx, (toPx2 / 2f) + cy)
                    val cornerRadius = toPx / 2f
                    canvas.drawRoundRect(oval, cornerRadius, cornerRadius, paint)
                } else {
                    val themeColors = DesignSettings.getThemeColors()
                    primaryPaint.color = if (themeColors.isDark) themeColors.darkAccent else themeColors.lightAccent
                    secondaryPaint.color = themeColors.secondaryAccent
                    // The radius shrinks in proportion to pressAmount, by 18% of half the size per
                    // unit; e.g. size 56 and pressAmount 0.5 give 28 × 0.91 = 25.48.
                    val bubbleSize = (bubble.size / 2f) * (1f - (bubble.pressAmount * 0.18f))
                    canvas.drawCircle(cx, cy, bubbleSize, primaryPaint)
                    // Cross arms reach 42% of the radius each way, e.g. about 10.7 for that 25.48
                    // radius.
                    val crossSize = bubbleSize * 0.42f
                    canvas.drawLine(cx - crossSize, cy, cx + crossSize, cy, secondaryPaint)
                    canvas.drawLine(cx, cy - crossSize, cx, cy + crossSize, secondaryPaint)
                    if (bubble.hasBadge) {
                        // The badge sits up and to the right at 0.72 of the radius on both axes,
                        // which puts its center close to the circle's edge.
                        val badgeOffset = bubbleSize * 0.72f
                        val badgeRadius = UiHelpers.applyDimension(context, 1, 5f).toInt().toFloat()
                        canvas.drawCircle(cx + badgeOffset, cy - badgeOffset, badgeRadius, strokePaint)
                    }
                    if (bubble.highlighted) {
                        // The highlight is drawn last over the same circle, so it tints the body
                        // and cross beneath it.
                        canvas.drawCircle(cx, cy, bubbleSize, extraState as Paint)
                    }
                }
            }
            1 -> {
                val state = state as RectF
                val values = dataList as List<DashValue>
                if (values.isNotEmpty()) {
                    // The floor of 1.0 keeps all-zero data from dividing by zero and stops values
                    // below 1 from being stretched to full height.
                    val maxVal = values.maxOf { it.value }.coerceAtLeast(1.0).toFloat()
                    // Example: width 300 with three values gives 100 per slot and 50-wide bars
                    // centered at 50, 150 and 250.
                    val barSpacing = width.toFloat() / values.size
                    val barWidth = barSpacing * 0.5f
                    // top is the bar baseline, leaving the label row plus 6 dip below; top2
                    // reserves room for the value text above the tallest bar; TypedValue unit 1 is
                    // dip.
                    val top = height.toFloat() - primaryPaint.textSize - TypedValue.applyDimension(1, 6f, resources.displayMetrics)
                    val top2 = secondaryPaint.textSize + TypedValue.applyDimension(1, 6f, resources.displayMetrics)
                    values.forEachIndexed { index, dashValue ->
                        val centerX = (barSpacing / 2f) + (index * barSpacing)
                        // Zero or negative values get a small fixed stub drawn with extraState's
                        // paint instead of a scaled bar, so every slot still shows a mark.
                        val distanceToTop = if (dashValue.value <= 0.0) {
                            UiHelpers.applyDimension(context, 1, 3f)
                        } else {
                            (dashValue.value.toFloat() / maxVal) * (top - top2)
                        }
                        state.set(centerX - (barWidth / 2f), top - distanceToTop, (barWidth / 2f) + centerX, top)
                        // Corner radius is a quarter of the bar width.
                        canvas.drawRoundRect(state, barWidth / 4f, barWidth / 4f, if (dashValue.value > 0.0) strokePaint else extraState as Paint)
                        // The value text sits 3 dip above the bar top; the label is drawn near the
                        // bottom edge of the view.
                        canvas.drawText(dashValue.text, centerX, (top - distanceToTop) - TypedValue.applyDimension(1, 3f, resources.displayMetrics), secondaryPaint)
                        canvas.drawText(dashValue.label, centerX, height.toFloat() - TypedValue.applyDimension(1, 2f, context.resources.displayMetrics), primaryPaint)
                    }
                }
            }
            else -> {
                val textPaint = state as TextPaint
                val labels = dataList as ArrayList<String>
                val values = extraState as ArrayList<Number>
                if (values.isNotEmpty()) {
                    // 18 dip is reserved under the plot for labels, only when there are labels.
                    val labelSpace = if (labels.isNotEmpty()) TypedValue.applyDimension(1, 18f, resources.displayMetrics) else 0f
                    val topMargin = TypedValue.applyDimension(1, 6f, resources.displayMetrics)
                    val bottom = height - labelSpace
                    val width = width.toFloat()
                    // Three grid lines: at the top margin, midway, and at the plot bottom.
                    for (i in 0..2) {
                        val y = topMargin + (((bottom - topMargin) * i) / 2f)
                        canvas.drawLine(0f, y, width, y, strokePaint)
                    }
                    // The vertical range always includes zero and spans at least 1; e.g. values 2,
                    // 4, 6 give min 0, max 6 and span 6, so 4 plots two thirds of the way up.
                    val maxVal = values.maxOf { it.toFloat() }.coerceAtLeast(1f)
                    val minVal = values.minOf { it.toFloat() }.coerceAtMost(0f)
                    val span = (maxVal - minVal).let { if (it < 1f) 1f else it }
                    val path = Path()
                    values.forEachIndexed { index, number ->
                        val x = computeX(width, index)
                        val y = bottom - ((number.toFloat() - minVal) / span) * (bottom - topMargin)
                        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    // The fill copies the line and closes it down to the plot bottom at the last
                    // and first x, so the area under the line is shaded before the line is stroked
                    // on top.
                    val fillPath = Path(path).apply {
                        lineTo(computeX(width, values.size - 1), bottom)
                        lineTo(computeX(width, 0), bottom)
                        close()
                    }
                    canvas.drawPath(fillPath, primaryPaint)
                    canvas.drawPath(path, secondaryPaint)
                    if (labels.isNotEmpty()) {
                        // Labels are drawn only at the first, middle and last index: the first
                        // left-aligned at 0, the last right-aligned to the width, and the middle
                        // centered over its point, with its index clamped because labels and
                        // values may differ in count.
                        CollectionUtils.toIndexList(ListUtils.listOfArray(arrayOf(0, labels.size / 2, labels.size - 1))).forEach { i ->
                            val label = CollectionUtils.getOrNull(labels, i.toInt()) ?: return@forEach
                            val measureText = textPaint.measureText(label)
                            val x = when (i.toInt()) {
                                0 -> 0f
                                labels.size - 1 -> width - measureText
                                else -> computeX(width, i.toInt().coerceAtMost(values.size - 1)) - (measureText / 2f)
                            }
                            canvas.drawText(label, x, this.height.toFloat() - TypedValue.applyDimension(1, 3f, resources.displayMetrics), textPaint)
                        }
                    }
                }
            }
        }
    }

    // Horizontal position of the point at index; a single point sits in the middle.
    fun computeX(width: Float, index: Int): Float {
        // Valid only in mode 2, where extraState is the value list. Example: width 300 and 3
        // values give x 0, 150 and 300; a single value sits at 150.
        val count = (extraState as ArrayList<*>).size
        return if (count == 1) width / 2f else (index * width) / (count - 1)
    }
}
