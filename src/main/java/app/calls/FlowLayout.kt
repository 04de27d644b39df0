/*
 * Places visible children left to right and wraps to a new row when the next child would pass the
 * padded width. layoutMode picks the variant: mode 0 top-aligns children in each row and ignores
 * layout direction, while any other mode centers each child vertically in its row and mirrors
 * positions for right-to-left. onMeasure and onLayout repeat the same wrap test, so the rows laid
 * out match the height that was measured. GONE children are skipped in every pass.
 */
package app.calls

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max
import app.media.UiHelpers

class FlowLayout(
    context: Context,
    spacing: Int,
    private val layoutMode: Int,
) : ViewGroup(context) {

    /**
     * Only mode 1 treats spacing as dp and converts it; every other mode uses it as pixels, both
     * between items and between rows.
     */
    private val spacingPx = if (layoutMode == 1) UiHelpers.dpToPx(context, 1, spacing.toFloat()).toInt() else spacing

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (layoutMode) {
            0 -> {
                val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
                var lineHeight = 0
                var lineWidth = 0
                var totalHeight = 0
                val sp = spacingPx
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child.visibility == View.GONE) continue
                    // Each child may be at most the padded width, with unlimited height.
                    child.measure(
                        View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.UNSPECIFIED,
                    )
                    // The lineWidth > 0 test keeps the first child of a row in place even if it
                    // fills the width, so no empty row is ever made.
                    if (lineWidth > 0 && lineWidth + child.measuredWidth > availableWidth) {
                        totalHeight += lineHeight + sp
                        lineHeight = 0
                        lineWidth = 0
                    }
                    // Spacing is added after each child, so the next test includes it: width 100,
                    // spacing 8, children 40, 40, 40 give 48, then 96, and the third wraps since
                    // 96 + 40 > 100.
                    lineWidth += child.measuredWidth + sp
                    lineHeight = max(lineHeight, child.measuredHeight)
                }
                // The last row is added without trailing spacing; with no visible children the
                // height is just the padding.
                totalHeight += lineHeight
                // Width always takes the full size from the spec, whatever the children need.
                setMeasuredDimension(
                    View.MeasureSpec.getSize(widthMeasureSpec),
                    totalHeight + paddingTop + paddingBottom,
                )
            }
            else -> {
                val availWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight

                var rowWidth = 0
                var rowMaxH = 0
                var totalHeight = 0
                val sp = spacingPx

                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child.visibility == View.GONE) continue
                    child.measure(
                        View.MeasureSpec.makeMeasureSpec(availWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.UNSPECIFIED,
                    )
                    if (rowWidth > 0 && rowWidth + child.measuredWidth > availWidth) {
                        totalHeight += rowMaxH + sp; rowWidth = 0; rowMaxH = 0
                    }
                    rowWidth += child.measuredWidth + sp
                    rowMaxH = max(rowMaxH, child.measuredHeight)
                }

                // The last row's height is added here instead of after the loop; the result
                // matches mode 0.
                setMeasuredDimension(
                    View.MeasureSpec.getSize(widthMeasureSpec),
                    paddingTop + totalHeight + rowMaxH + paddingBottom,
                )
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        when (layoutMode) {
            0 -> {
                // Layout uses the real bounds, not the measure spec, so the wrap points can differ
                // if those widths differ.
                val availableWidth = right - left - paddingLeft - paddingRight
                var x = 0
                var y = 0
                var lineHeight = 0
                val sp = spacingPx
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child.visibility == View.GONE) continue
                    if (x > 0 && x + child.measuredWidth > availableWidth) {
                        x = 0
                        y += lineHeight + sp
                        lineHeight = 0
                    }
                    // Children are top-aligned; a shorter child leaves space below it in a taller
                    // row.
                    child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
                    x += child.measuredWidth + sp
                    lineHeight = max(lineHeight, child.measuredHeight)
                }
            }
            else -> {
                val availWidth = right - left - paddingLeft - paddingRight
                val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

                // A first pass collects each row's height, because centering a child needs its
                // row's tallest child, which may come later.
                val rowHeights = mutableListOf<Int>()
                run {
                    var rw = 0; var rh = 0
                    val sp = spacingPx
                    for (i in 0 until childCount) {
                        val child = getChildAt(i)
                        if (child.visibility == View.GONE) continue
                        if (rw > 0 && rw + child.measuredWidth > availWidth) {
                            rowHeights.add(rh); rw = 0; rh = 0
                        }
                        rw += child.measuredWidth + sp
                        rh = max(rh, child.measuredHeight)
                    }
                    // The last row is appended after the loop; with no visible children the list
                    // holds a single 0.
                    rowHeights.add(rh)
                }

                var rowX = 0; var rowY = 0; var rowMaxH = 0; var rowIdx = 0
                val sp = spacingPx
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child.visibility == View.GONE) continue
                    if (rowX > 0 && rowX + child.measuredWidth > availWidth) {
                        // rowIdx advances at the same wrap points as the first pass, so it indexes
                        // the matching row height.
                        rowX = 0; rowY += rowMaxH + sp; rowMaxH = 0; rowIdx++
                    }
                    // Centering offset: a 40 px child in a 48 px row sits 4 px down; the fallback
                    // uses the child's own height, giving 0.
                    val vc = (rowHeights.getOrElse(rowIdx) { child.measuredHeight } - child.measuredHeight) / 2
                    // In RTL, x is counted from the right edge: padded width 300, rowX 0, width 40
                    // gives paddingLeft + 260.
                    val lx = if (isRtl) paddingLeft + availWidth - rowX - child.measuredWidth else paddingLeft + rowX
                    child.layout(lx, paddingTop + rowY + vc, lx + child.measuredWidth, paddingTop + rowY + vc + child.measuredHeight)
                    rowX += child.measuredWidth + sp
                    rowMaxH = max(rowMaxH, child.measuredHeight)
                }
            }
        }
    }
}
